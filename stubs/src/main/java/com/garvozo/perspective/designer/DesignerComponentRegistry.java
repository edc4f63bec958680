// Stand-in for the Perspective designer's component registry: the component types registered in the designer.
package com.garvozo.perspective.designer;

import com.garvozo.perspective.common.api.ComponentRegistry;

public class DesignerComponentRegistry extends ComponentRegistry {
}
