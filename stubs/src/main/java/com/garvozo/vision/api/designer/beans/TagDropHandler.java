// Stand-in for the Vision module's tag drop handler type: what a component's bean info offers for tags dropped
// on it (CommonBeanInfo.createTagDropHandler()). The stand-in designer has no tag browser, so it holds no members.
package com.garvozo.vision.api.designer.beans;

public interface TagDropHandler {
}
