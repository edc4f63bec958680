// Stand-in for the Vision module's dynamic property helpers: tells static (class) properties from dynamic
// ones (entries of the component's "dynamicProps" map), reads and writes either kind, and checks whether a
// dynamic property may be removed.
package com.garvozo.factorypmi.application.binding.util;

import com.garvozo.factorypmi.application.binding.BindingRoot;
import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;
import com.garvozo.factorypmi.application.binding.InteractionController;
import com.garvozo.factorypmi.application.binding.PropertyAdapter;
import com.garvozo.factorypmi.application.binding.interchange.SearchablePropertyAdapter;

import java.awt.Component;
import java.lang.reflect.Method;
import java.util.Map;
import javax.swing.SwingUtilities;

public final class DynamicPropertyUtil {
    private DynamicPropertyUtil() {
    }

    /** True if the class has a readable bean property of that name. */
    public static boolean classHasProperty(Class<?> beanClass, String name) {
        return getter(beanClass, name) != null;
    }

    /**
     * Throws IllegalArgumentException if the property cannot be removed from the component: it is a class
     * property, or a binding of the window reads it. controller may be null: the component's window is used.
     */
    public static void checkRemovalLegality(Component component, String name, InteractionController controller) {
        if (classHasProperty(component.getClass(), name)) {
            throw new IllegalArgumentException("'" + name + "' is not a dynamic property and cannot be removed.");
        }
        if (controller == null) {
            BindingRoot root = (BindingRoot) SwingUtilities.getAncestorOfClass(BindingRoot.class, component);
            controller = root == null ? null : root.getInteractionController();
        }
        if (controller == null || component.getName() == null) {
            return;
        }
        String path = component.getName() + "." + name;
        for (PropertyAdapter a : controller.getAllAdapters()) {
            if (a instanceof SearchablePropertyAdapter
                    && path.equals(((SearchablePropertyAdapter) a).getBindingConfiguration().getSource())) {
                throw new IllegalArgumentException("Property '" + name + "' is used by the binding of '"
                    + a.getTargetProperty() + "' on " + a.getTarget().getName() + ".");
            }
        }
    }

    public static Object getValue(Component component, String name) {
        try {
            Method g = getter(component.getClass(), name);
            if (g != null) {
                return g.invoke(component);
            }
            DynamicPropertyDescriptor d = getDynamicProps(component).get(name);
            if (d == null) {
                throw new IllegalArgumentException("No property '" + name + "' on " + component.getName());
            }
            return d.getValue();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes a class property through its setter, or a dynamic one into "dynamicProps" (set again so the component sees it). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void setValue(Component component, String name, Object value) {
        try {
            Method s = setter(component.getClass(), name);
            if (s != null) {
                s.invoke(component, value);
                return;
            }
            Map props = getDynamicProps(component);
            DynamicPropertyDescriptor d = (DynamicPropertyDescriptor) props.get(name);
            if (d == null) {
                throw new IllegalArgumentException("No property '" + name + "' on " + component.getName());
            }
            d.setValue(value);
            if (setter(component.getClass(), "dynamicProps") != null) {
                setDynamicProps(component, props);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static Map<String, DynamicPropertyDescriptor> getDynamicProps(Component component) throws ReflectiveOperationException {
        Method g = getter(component.getClass(), "dynamicProps");
        if (g == null) {
            throw new IllegalArgumentException(component.getClass().getSimpleName() + " has no dynamic properties");
        }
        return (Map<String, DynamicPropertyDescriptor>) g.invoke(component);
    }

    /** Sets the component's "dynamicProps" property (a TreeMap or Map of name to descriptor). */
    public static void setDynamicProps(Component component, Map<String, DynamicPropertyDescriptor> props) throws ReflectiveOperationException {
        Method s = setter(component.getClass(), "dynamicProps");
        if (s == null) {
            throw new IllegalArgumentException(component.getClass().getSimpleName() + " cannot set dynamic properties");
        }
        s.invoke(component, s.getParameterTypes()[0].isInstance(props) ? props : new java.util.TreeMap<>(props));
    }

    private static Method getter(Class<?> c, String name) {
        String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method m : c.getMethods()) {
            if (m.getParameterCount() == 0 && (m.getName().equals("get" + cap)
                    || m.getName().equals("is" + cap) && m.getReturnType() == boolean.class)) {
                return m;
            }
        }
        return null;
    }

    private static Method setter(Class<?> c, String name) {
        String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method m : c.getMethods()) {
            if (m.getParameterCount() == 1 && m.getName().equals("set" + cap)) {
                return m;
            }
        }
        return null;
    }
}
