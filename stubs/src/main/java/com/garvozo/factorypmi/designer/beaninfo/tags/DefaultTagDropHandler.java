// Stand-in for the Vision module's default tag drop handler, which CommonBeanInfo creates for a component and
// hands to configureTagDropHandler.
package com.garvozo.factorypmi.designer.beaninfo.tags;

import com.garvozo.vision.api.designer.beans.TagDropHandler;

public class DefaultTagDropHandler implements TagDropHandler {
    public DefaultTagDropHandler(Class<?> beanClass) {
    }
}
