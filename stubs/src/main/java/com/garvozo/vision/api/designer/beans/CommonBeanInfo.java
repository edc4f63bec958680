// Stand-in for the Vision module's bean info base: a component's bean info lists its property sheet entries
// (name, display name, description, category, flags, editor) in the order they are added, its bean descriptor
// and the customizers the designer offers for it.
package com.garvozo.vision.api.designer.beans;

import com.garvozo.factorypmi.designer.beaninfo.tags.DefaultTagDropHandler;

import java.awt.Cursor;
import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class CommonBeanInfo extends SimpleBeanInfo {
    /** Flag bit: the property fires change events. */
    public static final int BOUND_MASK = 1;
    /** Flag bit: the property is kept off the property sheet (edited by a customizer, or internal). */
    public static final int HIDDEN_MASK = 8;

    public static final String CATEGORY = "category";
    public static final String FLAGS = "vision-flags";
    public static final String CUSTOMIZERS = "vision-customizers";
    public static final String TAG_DROP_HANDLER = "tag-drop-handler";
    /** Descriptor value marking a property added with addTransientProp (not saved, not copied). */
    public static final String TRANSIENT = "vision-transient";

    protected final Class<?> beanClass;
    private final BeanDescriptor beanDescriptor;
    private final CustomizerDescriptor[] customizers;
    private Map<String, PropertyDescriptor> props;

    public CommonBeanInfo(Class<?> beanClass) {
        this(beanClass, new CustomizerDescriptor[0]);
    }

    public CommonBeanInfo(Class<?> beanClass, CustomizerDescriptor[] customizers) {
        this.beanClass = beanClass;
        this.customizers = customizers == null ? new CustomizerDescriptor[0] : customizers;
        this.beanDescriptor = new BeanDescriptor(beanClass);
        beanDescriptor.setValue(CUSTOMIZERS, this.customizers);
        initDesc();
        TagDropHandler tagDropHandler = createTagDropHandler();
        if (tagDropHandler != null) {
            beanDescriptor.setValue(TAG_DROP_HANDLER, tagDropHandler);
        }
    }

    /** Sets names and descriptor values; runs once, from the constructor. */
    protected void initDesc() {
    }

    /** Adds the properties every component shows; subclasses add and remove after calling this. */
    protected void initProperties() throws IntrospectionException {
        addProp("name", "Name", "The name of this component.", "Common");
        addProp("enabled", "Enabled", "If disabled, a component cannot be used.", "Common");
        addProp("visible", "Visible", "If disabled, the component will be hidden.", "Common");
        addProp("foreground", "Foreground Color", "The foreground color of the component.", "Appearance");
        addProp("background", "Background Color", "The background color of the component.", "Appearance");
        addProp("opaque", "Opaque", "If false, backgrounds are not drawn.", "Appearance");
        addProp("font", "Font", "Font of text on this component.", "Appearance");
        addProp("toolTipText", "Mouseover Text", "The text shown when the mouse hovers over the component.", "Common");
    }

    /** The tag drop handler stored under "tag-drop-handler": a DefaultTagDropHandler that subclasses configure. */
    protected TagDropHandler createTagDropHandler() {
        DefaultTagDropHandler handler = new DefaultTagDropHandler(beanClass);
        configureTagDropHandler(handler);
        return handler;
    }

    protected void configureTagDropHandler(DefaultTagDropHandler handler) {
    }

    @Override
    public BeanDescriptor getBeanDescriptor() {
        return beanDescriptor;
    }

    public CustomizerDescriptor[] getCustomizers() {
        return customizers.clone();
    }

    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        if (props == null) {
            props = new LinkedHashMap<>();
            try {
                initProperties();
            } catch (IntrospectionException e) {
                props = null;
                throw new IllegalStateException("Bean info of " + beanClass.getName() + ": " + e.getMessage(), e);
            }
        }
        return props.values().toArray(new PropertyDescriptor[0]);
    }

    protected void addProp(String name, String displayName, String description, String category) throws IntrospectionException {
        addProp(name, displayName, description, category, 0, null);
    }

    protected void addProp(String name, String displayName, String description, int flags) throws IntrospectionException {
        addProp(name, displayName, description, null, flags, null);
    }

    protected void addProp(String name, String displayName, String description, String category, int flags) throws IntrospectionException {
        addProp(name, displayName, description, category, flags, null);
    }

    protected void addProp(String name, String displayName, String description, String category, int flags,
                           Class<?> editorClass) throws IntrospectionException {
        PropertyDescriptor pd = describe(name);
        pd.setDisplayName(displayName);
        pd.setShortDescription(description);
        pd.setBound((flags & BOUND_MASK) != 0);
        pd.setHidden((flags & HIDDEN_MASK) != 0);
        pd.setValue(FLAGS, flags);
        if (category != null) {
            pd.setValue(CATEGORY, category);
        }
        if (editorClass != null) {
            pd.setPropertyEditorClass(editorClass);
        }
        props.put(name, pd);
    }

    protected void addBoundProp(String name, String displayName, String description, String category) throws IntrospectionException {
        addBoundProp(name, displayName, description, category, 0);
    }

    protected void addBoundProp(String name, String displayName, String description, String category, int flags) throws IntrospectionException {
        addProp(name, displayName, description, category, flags | BOUND_MASK, null);
    }

    /** A property that is not saved with the window (XMLEncoder skips descriptors marked "transient"). */
    protected void addTransientProp(String name, String displayName, String description, int flags) throws IntrospectionException {
        addTransientProp(name, displayName, description, null, flags);
    }

    protected void addTransientProp(String name, String displayName, String description, String category, int flags) throws IntrospectionException {
        addProp(name, displayName, description, category, flags, null);
        props.get(name).setValue("transient", Boolean.TRUE);
        props.get(name).setValue(TRANSIENT, Boolean.TRUE);
    }

    protected void addEnumProp(String name, String displayName, String description, String category,
                               int[] values, String[] names) throws IntrospectionException {
        addEnumProp(name, displayName, description, category, values, names, 0);
    }

    /** values[i] is stored when names[i] is chosen; kept as the JavaBeans "enumerationValues" triples. */
    protected void addEnumProp(String name, String displayName, String description, String category,
                               int[] values, String[] names, int flags) throws IntrospectionException {
        addProp(name, displayName, description, category, flags, null);
        Object[] enumeration = new Object[values.length * 3];
        for (int i = 0; i < values.length; i++) {
            enumeration[i * 3] = names[i];
            enumeration[i * 3 + 1] = values[i];
            enumeration[i * 3 + 2] = String.valueOf(values[i]);
        }
        props.get(name).setValue("enumerationValues", enumeration);
    }

    protected void removeProp(String name) {
        props.remove(name);
    }

    /** Adds the "cursorCode" property (see AbstractVisionPanel) as a choice of java.awt.Cursor types. */
    protected void addCursorCode() throws IntrospectionException {
        addEnumProp("cursorCode", "Mouseover Cursor", "The cursor shown while the mouse is over this component.",
            "Appearance",
            new int[]{Cursor.DEFAULT_CURSOR, Cursor.CROSSHAIR_CURSOR, Cursor.TEXT_CURSOR, Cursor.WAIT_CURSOR,
                Cursor.HAND_CURSOR, Cursor.MOVE_CURSOR},
            new String[]{"Default", "Crosshair", "Text", "Wait", "Hand", "Move"});
    }

    /** Names the property that holds the component's background color. */
    protected void setBackgroundProperty(String name) {
        beanDescriptor.setValue("background-property", name);
    }

    private PropertyDescriptor describe(String name) throws IntrospectionException {
        String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        String read = hasMethod("is" + cap, 0) ? "is" + cap : "get" + cap;
        String write = hasMethod("set" + cap, 1) ? "set" + cap : null;
        return new PropertyDescriptor(name, beanClass, read, write);
    }

    private boolean hasMethod(String name, int params) {
        for (Method m : beanClass.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == params) {
                return true;
            }
        }
        return false;
    }
}
