// Stand-in for the Vision module's right-click hook: a bean info stores one under the bean descriptor value
// "right-click-handler"; the window workspace adds its actions to the popup menu of the selected components.
package com.garvozo.vision.api.designer.beans;

import com.garvozo.factorypmi.designer.workspace.WindowWorkspace;

import java.util.List;

import javax.swing.Action;

@SuppressWarnings("rawtypes")
public interface ComponentPopupInitializer {
    List<Action> getActions(List selection, WindowWorkspace workspace);
}
