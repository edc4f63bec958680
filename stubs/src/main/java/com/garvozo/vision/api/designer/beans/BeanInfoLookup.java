// Stand-in for the Vision designer's bean info lookup: finds a component's BeanInfo as <Class>BeanInfo next to
// the class, or as <searchPath>.<SimpleName>BeanInfo on the bean-info search path (the designer context's
// getBeanInfoSearchPaths(), then java.beans.Introspector's), falling back to plain introspection.
package com.garvozo.vision.api.designer.beans;

import com.garvozo.factorypmi.designer.VisionDesigner;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BeanInfoLookup {
    private static final Map<Class<?>, BeanInfo> FOUND = new ConcurrentHashMap<>();

    private BeanInfoLookup() {
    }

    public static List<String> getSearchPath() {
        VisionDesigner designer = VisionDesigner.get();
        List<String> path = designer == null || designer.getDesignerContext() == null ? new ArrayList<>()
            : new ArrayList<>(designer.getDesignerContext().getBeanInfoSearchPaths());
        for (String p : Introspector.getBeanInfoSearchPath()) {
            if (!path.contains(p)) {
                path.add(p);
            }
        }
        return path;
    }

    public static BeanInfo find(Class<?> beanClass) {
        BeanInfo found = FOUND.get(beanClass);
        if (found != null) {
            return found;
        }
        List<String> names = new ArrayList<>(Arrays.asList(beanClass.getName() + "BeanInfo"));
        for (String path : getSearchPath()) {
            names.add(path + "." + beanClass.getSimpleName() + "BeanInfo");
        }
        for (String name : names) {
            try {
                Class<?> c = Class.forName(name, true, beanClass.getClassLoader());
                if (BeanInfo.class.isAssignableFrom(c)) {
                    found = (BeanInfo) c.getDeclaredConstructor().newInstance();
                    FOUND.put(beanClass, found);
                    return found;
                }
            } catch (ClassNotFoundException e) {
                // not on this path
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + name, e);
            }
        }
        try {
            return Introspector.getBeanInfo(beanClass);
        } catch (IntrospectionException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The customizers a component's bean info offers (none when it is no CommonBeanInfo). */
    public static CustomizerDescriptor[] getCustomizers(Class<?> beanClass) {
        Object value = find(beanClass).getBeanDescriptor().getValue(CommonBeanInfo.CUSTOMIZERS);
        return value instanceof CustomizerDescriptor[] ? (CustomizerDescriptor[]) value : new CustomizerDescriptor[0];
    }
}
