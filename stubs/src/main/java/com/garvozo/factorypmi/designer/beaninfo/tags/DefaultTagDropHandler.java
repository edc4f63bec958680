// Stand-in for the Vision module's default tag drop handler, which CommonBeanInfo creates for a component and
// hands to configureTagDropHandler.
package com.garvozo.factorypmi.designer.beaninfo.tags;

import com.garvozo.vision.api.designer.beans.TagDropHandler;

public class DefaultTagDropHandler implements TagDropHandler {
    private final Class<?> beanClass;

    public DefaultTagDropHandler(Class<?> beanClass) {
        this.beanClass = beanClass;
    }

    public Class<?> getBeanClass() {
        return beanClass;
    }
}
