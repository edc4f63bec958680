/*
 * Builds the rows of a property inspector for a report shape. It reflects over the JavaBean
 * properties of an RMObject and keeps those whose setter or getter, or an overridden super method,
 * carries ShapeProperty. Each AnnotatedProperty wraps one PropertyDescriptor and picks its cell
 * editor and renderer from its annotations and type. It reads values from the primary object and
 * writes them through RMKey to that object and to every matching object in the other selected
 * shapes. Compound properties recurse: setup loads the nested object's properties as children, and
 * binding names become dotted paths. loadProperties then links EditableIf dependencies between
 * siblings, sorts preferred rows first, and applies OrderBelow moves.
 */
package com.garvozo.reporting.designer.workspace.inspector;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.color.ColorEditor;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.reporting.common.api.shape.CompoundProperty;
import com.garvozo.reporting.common.api.shape.DataKeyProperty;
import com.garvozo.reporting.common.api.shape.DateFormatProperty;
import com.garvozo.reporting.common.api.shape.EditableIf;
import com.garvozo.reporting.common.api.shape.EnumExclusions;
import com.garvozo.reporting.common.api.shape.HiddenProperties;
import com.garvozo.reporting.common.api.shape.KeyBase;
import com.garvozo.reporting.common.api.shape.NonKeyMappable;
import com.garvozo.reporting.common.api.shape.NumberFormatProperty;
import com.garvozo.reporting.common.api.shape.Options;
import com.garvozo.reporting.common.api.shape.OrderBelow;
import com.garvozo.reporting.common.api.shape.Preferred;
import com.garvozo.reporting.common.api.shape.ReadOnlyProperties;
import com.garvozo.reporting.common.api.shape.ShapeProperty;
import com.garvozo.reporting.designer.workspace.ReportingResourceEditor;
import com.garvozo.reporting.designer.workspace.inspector.editors.DateFormatEditor;
import com.garvozo.reporting.designer.workspace.inspector.editors.KeyMappedEditor;
import com.garvozo.reporting.designer.workspace.inspector.editors.KeyMappedRenderer;
import com.garvozo.reporting.designer.workspace.inspector.editors.NumberFormatEditor;
import com.garvozo.rm.base.RMKey;
import com.garvozo.rm.base.RMObject;
import com.garvozo.rm.graphics.RMColor;
import com.garvozo.rm.shape.RMShape;
import com.garvozo.rm.text.RMFont;
import com.garvozo.snap.ui.Binding;
import com.jidesoft.grid.BooleanCheckBoxCellEditor;
import com.jidesoft.grid.BooleanCheckBoxCellRenderer;
import com.jidesoft.grid.FontCellEditor;
import com.jidesoft.grid.Property;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * A grid Property bound to one bean property of one RMObject inside a shape. When the shape holds
 * a binding under this property's binding name, the row edits the binding's key string instead of
 * the value.
 */
public class AnnotatedProperty extends Property {

    /**
     * Load a List of Property objects from an RMObject, using an RMObject list as a starting context.
     *
     * @param shape  the top-most level shape on the inspector panel
     * @param others a list of other shapes that correspond to the same RMObjects in other selected shapes
     * @return a List of properties that represent the properties in this RMObject and its children
     */
    public static List<AnnotatedProperty> loadProperties(ReportingResourceEditor editor, RMShape shape, List<RMObject> others) {
        // The shape is both the owner and the first object and there is no parent, so top-level
        // binding names are plain property names.
        return loadProperties(editor, shape, shape, null, others);
    }

    /**
     * Builds the properties of one object, attaching each to parent when one is given. The steps
     * run in order: gather hidden and read-only names, create and set up each annotated property,
     * link EditableIf drivers, sort, then apply OrderBelow moves.
     */
    private static List<AnnotatedProperty> loadProperties(ReportingResourceEditor editor,
                                                          RMShape shape,
                                                          RMObject object,
                                                          Property parent,
                                                          List<RMObject> others) {
        // A null nested value yields no rows rather than a failed introspection.
        if (object == null) {
            return Collections.emptyList();
        }
        LoggerEx log = LogUtil.getLogger("reporting.Designer.Properties");

        try {
            // The BeanInfo covers inherited bean properties too, so one pass sees the whole class
            // hierarchy.
            BeanInfo beanInfo = Introspector.getBeanInfo(object.getClass());
            List<AnnotatedProperty> properties = new ArrayList<AnnotatedProperty>();

            Set<String> omitTheseProperties = new HashSet<String>();
            Set<String> readOnlyProperties = new HashSet<String>();
            {
                // walk up the class hierarchy until we cant (stopping at RMObject as the base object) and check for
                // classes that have been annotated with HiddenProperties or ReadonlyProperties
                Class<?> clazz = object.getClass();
                // Names gathered at every level are merged, so a subclass can add hidden or
                // read-only names but cannot remove those of an ancestor; RMObject itself is
                // checked before the walk stops at Object.
                while (clazz != null) {
                    HiddenProperties hidden = clazz.getAnnotation(HiddenProperties.class);
                    if (hidden != null) {
                        // A hidden property is dropped only while the shape has no binding under
                        // its name, so a bound hidden property stays visible. The lookup uses the
                        // dotted nested name.
                        String prefix = (object instanceof RMShape || parent == null)
                            ? "" : ((AnnotatedProperty) parent).getBindingPropertyName() + ".";
                        // For a nested property under a parent whose binding name is "border", a
                        // hidden name "color" is checked against the binding "border.color".
                        omitTheseProperties.addAll(filterUnboundProperties(shape, hidden.value(), prefix));
                    }

                    ReadOnlyProperties readOnly = clazz.getAnnotation(ReadOnlyProperties.class);
                    if (readOnly != null) {
                        Collections.addAll(readOnlyProperties, readOnly.value());
                    }

                    if (clazz.getSuperclass() != null && RMObject.class.isAssignableFrom(clazz.getSuperclass())) {
                        clazz = clazz.getSuperclass();
                    } else {
                        clazz = null;
                    }
                }
            }

            for (PropertyDescriptor pd : beanInfo.getPropertyDescriptors()) {
                // Write-only properties are skipped because every row needs a getter, and hidden
                // names are matched against the short property name.
                if (pd.getReadMethod() != null && !omitTheseProperties.contains(pd.getName())) {
                    // The annotation lookup checks the setter chain first and then the getter
                    // chain, including overridden methods in superclasses.
                    if (getAnnotation(pd, ShapeProperty.class).isPresent()) {
                        AnnotatedProperty annotatedProperty = new AnnotatedProperty(editor, shape, object, others, pd);
                        // The child is attached before setup so that getBindingPropertyName,
                        // reached through isBound in setup, already sees the parent and builds the
                        // dotted name.
                        if (parent != null) {
                            parent.addChild(annotatedProperty);
                        }
                        annotatedProperty.setup();
                        properties.add(annotatedProperty);

                        Optional<OwnedAnnotation<OrderBelow>> orderBelow = getAnnotation(pd, OrderBelow.class);
                        if (orderBelow.isPresent()) {
                            log.debugf("For property %s, 'orderBelow' is present", annotatedProperty.getName());
                            // Only the target name is stored here; the move happens after sorting.
                            annotatedProperty.setOrderBelow(orderBelow.get().getAnnotation().value());
                        }

                        Optional<OwnedAnnotation<EditableIf>> editableIf = getAnnotation(pd, EditableIf.class);
                        if (editableIf.isPresent()) {
                            // The pair holds the driving property's name and the required-value
                            // expression that notifyDrivingPropChanged interprets.
                            Pair<String, String> pair = Pair.of(editableIf.get().getAnnotation().property(),
                                                                editableIf.get().getAnnotation().value());
                            annotatedProperty.editableIf = Optional.of(pair);
                        }

                        if (readOnlyProperties.contains(pd.getName())) {
                            annotatedProperty.setEditable(false);
                        }
                    }
                }
            }
            // Dependencies are linked in a second pass because a driving property may come later
            // in descriptor order; find searches only this list, so the driver must be a sibling
            // at the same level.
            for (AnnotatedProperty property : properties) {
                log.tracef("Found %s Property: %s", shape.getName(), property.getName());
                if (property.editableIf.isPresent()) {
                    log.debugf("For property %s, 'editableIf' is present", property.getName());
                    String drivingPropertyName = property.editableIf.get().getKey();

                    AnnotatedProperty drivingProperty = find(properties, drivingPropertyName);
                    if (drivingProperty != null) {
                        drivingProperty.addDependingProperty(property.getName());
                        // Sets the initial editable state from the driver's current value, so the
                        // row is correct before any change arrives.
                        property.notifyDrivingPropChanged(drivingProperty.getValue());
                        log.debugf("For property %s, driving property is %s", property.getName(), drivingProperty.getName());
                    } else {
                        log.warnf("Driving property \"%s\" not found for @EditableIf on \"%s\"\n", drivingPropertyName, property.getName());
                    }
                }
            }

            // Preferred rows come first and each group is ordered by display name ignoring case;
            // for example, a preferred "Width" sorts above a non-preferred "Alpha".
            properties.sort((first, second) -> {
                if (first.isPreferred() == second.isPreferred()) {
                    return first.getDisplayName().compareToIgnoreCase(second.getDisplayName());
                }
                return first.isPreferred() ? -1 : 1;
            });

            {
                // make second pass, handling ordering.
                AnnotatedProperty reorder;
                // findOrderBelow returns only a property whose target is present and not itself
                // waiting to move, so in a chain where A goes below B and B goes below C, B is
                // placed first and A follows it. Clearing orderBelow before moving guarantees that
                // each pass consumes one request, so the loop ends.
                while ((reorder = findOrderBelow(properties)) != null) {
                    String targetProp = reorder.orderBelow.get();
                    reorder.setOrderBelow(null);

                    AnnotatedProperty target = find(properties, targetProp);
                    if (target != null) {
                        // Removing first means indexOf reflects the shorter list; for [A, B, C]
                        // with C below A, removal gives [A, B], A is at 0, and C goes in at 1,
                        // giving [A, C, B].
                        properties.remove(reorder);
                        int index = properties.indexOf(target);
                        properties.add(index + 1, reorder);
                        log.tracef("Moved property %s to index %s", reorder.getName(), index + 1);
                    } else {
                        log.warnf("Unable to find OrderBelow target: %s", targetProp);
                    }
                }
            }

            return properties;
        }
        catch (IntrospectionException e) {
            // An introspection failure is reported to the user, and this object contributes no
            // rows.
            ErrorUtil.showError(e);
            return Collections.emptyList();
        }
    }

    /**
     * Keeps the hidden names that have no binding on the shape; with the prefix "border." and
     * names {"color", "width"}, where only "border.width" is bound, the result is ["color"].
     */
    private static List<String> filterUnboundProperties(RMShape shape, String[] properties, String prefix) {
        List<String> unboundProperties = new ArrayList<String>(properties.length);
        for (String prop : properties) {
            if (shape.getBinding(prefix + prop) == null) {
                unboundProperties.add(prop);
            }
        }
        return unboundProperties;
    }

    @Nullable
    private static AnnotatedProperty findOrderBelow(@Nonnull List<AnnotatedProperty> list) {
        for (AnnotatedProperty p : list) {
            if (p.orderBelow.isPresent()) {
                int index = list.indexOf(p);
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).getName().equals(p.orderBelow.get()) &&
                            !list.get(i).orderBelow.isPresent()) return p;
                }
            }
        }

        return null;
    }

    /**
     * Finds the first property whose name matches exactly and case-sensitively, or returns null.
     */
    private static AnnotatedProperty find(List<AnnotatedProperty> list, String name) {
        for (AnnotatedProperty p : list) {
            if (name.equals(p.getName())) {
                return p;
            }
        }

        return null;
    }

    /**
     * The fields below the editor reference the shape whose bindings are consulted, the object
     * whose property is read, and the other selected objects that also receive writes.
     */
    private final ReportingResourceEditor editor;
    private final RMShape shape;
    private final RMObject object;
    private final List<RMObject> others;
    private final PropertyDescriptor property;
    /**
     * This map is set only when the Options annotation applies. It maps each stored int to its
     * combo entry so getValue can return the entry and setValue can turn it back into an int.
     */
    private Map<Integer, IntEnumOption> optionMap;
    /**
     * The bound state is cached by setup, so setValue and getValue follow the binding state as of
     * the last setup, not as of the current call.
     */
    private boolean bound;
    private Optional<String> orderBelow = Optional.absent();
    private Optional<Pair<String, String>> editableIf = Optional.absent();

    private AnnotatedProperty(ReportingResourceEditor editor,
                              RMShape shape,
                              RMObject object,
                              List<RMObject> others,
                              PropertyDescriptor property) {
        this.editor = editor;
        this.shape = shape;
        this.object = object;
        // A null list becomes the shared empty list so setValue and setup can iterate without null
        // checks.
        this.others = others != null ? others : _EMPTY;
        this.property = property;
    }

    private static final List<RMObject> _EMPTY = Collections.emptyList();

    @Nullable
    private Binding getBinding() {
        // Bindings always live on the top-level shape, keyed by the dotted name of nested
        // properties.
        return shape.getBinding(getBindingPropertyName());
    }

    /**
     * Walks up from the shape's parent to the nearest ancestor with a non-blank dataset key and
     * strips that key plus a dot from the front. With the key "rows", "rows.name" becomes "name"
     * and "other.name" is returned unchanged; the shape's own dataset key is not consulted.
     */
    public String getRelativeDataKey(String key) {
        RMShape parent = shape.getParent();
        String datasetKey = null;
        while (parent != null && StringUtils.isBlank(datasetKey)) {
            datasetKey = parent.getDatasetKey();
            parent = parent.getParent();
        }

        if (!StringUtils.isBlank(datasetKey)) {
            String prefix = datasetKey + ".";
            if (key.startsWith(prefix)) {
                key = key.substring(prefix.length());
            }
        }

        return key;
    }

    public void setBinding(String binding) {
        // Writes to the shape under this property's dotted binding name; the cached bound state is
        // left as is until setup runs again.
        shape.addBinding(getBindingPropertyName(), binding);
    }

    /**
     * Initialize this property. This is typically called when the property is loaded or during a 'notifyPropChange'.
     */
    public void setup() {
        // get() assumes ShapeProperty is present, which holds because loadProperties creates rows
        // only for annotated properties.
        OwnedAnnotation<ShapeProperty> annotation = getAnnotation(property, ShapeProperty.class).get();

        // KeyBase is read from the class that declares the annotated method, not from the runtime
        // class. With a base "a.b" and a key "Width", the name lookup uses "a.b.Width.Name"; a
        // blank base adds no dot.
        KeyBase baseAnnotation = annotation.getDeclaringClass().getAnnotation(KeyBase.class);
        String base = baseAnnotation == null ? "" : baseAnnotation.value();
        if (StringUtils.isNotBlank(base)) {
            base += '.';
        }

        String key = annotation.getAnnotation().value();
        setName(property.getName());
        setDisplayName(BundleUtil.i18n(base + key + ".Name"));
        setCategory(BundleUtil.i18n(base + key + ".Category"));
        setDescription(BundleUtil.get().getString(base + key + ".Description"));
        setType(property.getPropertyType());
        setPreferred(hasAnnotation(Preferred.class));

        bound = isBound();
        // A bound row edits the binding key as text, so its type switches to String whatever the
        // bean type is.
        if (bound) {
            setType(String.class);
            setCellEditor(new KeyMappedEditor(editor, this));
            setTableCellRenderer(new KeyMappedRenderer());
        } else {
            // The first matching case wins: Options takes precedence over the bean type, and the
            // Boolean check comes before the date and number format annotations.
            Optional<OwnedAnnotation<Options>> options = getAnnotation(property, Options.class);
            if (options.isPresent()) {
                setupIntegerOptions(base, options.get().getAnnotation());
            } else if (property.getPropertyType() == RMColor.class ||
                    property.getPropertyType() == Color.class) {
                setupColorEditors();
            } else if (property.getPropertyType() == RMFont.class) {
                setupFontEditors();
            } else if (property.getPropertyType().isEnum()) {
                setupEnumOptions();
            } else if (TypeUtilities.isBoolean(property.getPropertyType())) {
                setupBooleanEditors();
            } else if (hasAnnotation(DateFormatProperty.class)) {
                setupDateFormatEditors();
            } else if (hasAnnotation(NumberFormatProperty.class)) {
                setupNumberFormatEditors();
            } else {
                // Clearing both lets the grid fall back to its defaults for the type, and it also
                // drops editors left over from an earlier setup.
                setCellEditor(null);
                setTableCellRenderer(null);
            }
        }

        // A compound row has no value of its own and is not editable. Its children are rebuilt
        // from the current nested value on every setup.
        if (hasAnnotation(CompoundProperty.class)) {
            setEditable(false);
            RMObject value = (RMObject) RMKey.getValue(object, property.getName());
            removeAllChildren();
            if (value != null) {
                List<RMObject> otherDeep = new ArrayList<RMObject>();
                for (RMObject o : others) {
                    RMObject otherValue = (RMObject) RMKey.getValue(o, property.getName());
                    // Other selections join the children only when their nested value has exactly
                    // the primary value's class, so objects of a differing class are not edited
                    // through the children.
                    if (otherValue != null && otherValue.getClass() == value.getClass()) {
                        otherDeep.add(otherValue);
                    }
                }
                // The returned list is not needed because each child is attached to this row
                // through addChild.
                loadProperties(editor, shape, value, this, otherDeep);
            }
        }
    }

    public RMShape getShape() {
        return shape;
    }

    public void notifyPropChanged() {
        // Only compound rows rebuild, because their children depend on the nested object now held
        // by the property.
        if (hasAnnotation(CompoundProperty.class)) {
            setup();
        }
    }

    /**
     * The required value is interpreted as follows. ">n" and "<n" compare numerically, so with
     * ">5" a new value of 7 makes the row editable and 3 does not. Any other text is coerced to
     * the new value's class and compared for equality, so "true" against Boolean.TRUE matches. A
     * null new value is treated as an empty string, which only an empty requirement matches.
     */
    public void notifyDrivingPropChanged(Object newValue) {
        if (editableIf.isPresent()) {
            String requiredValue = editableIf.get().getValue().trim();
            if (newValue == null) {
                newValue = "";
            }
            try {
                if (requiredValue.startsWith(">")) {
                    Number requiredNumber = TypeUtilities.toNumber(requiredValue.substring(1).trim());
                    Number valueAsNumber = TypeUtilities.toNumber(newValue);

                    setEditable(valueAsNumber.doubleValue() > requiredNumber.doubleValue());
                } else if (requiredValue.startsWith("<")) {
                    Number requiredNumber = TypeUtilities.toNumber(requiredValue.substring(1).trim());
                    Number valueAsNumber = TypeUtilities.toNumber(newValue);

                    setEditable(valueAsNumber.doubleValue() < requiredNumber.doubleValue());
                } else {
                    Object requiredValueCoerced = TypeUtilities.coerce(requiredValue, newValue.getClass());
                    setEditable(Objects.equal(newValue, requiredValueCoerced));
                }
            } catch (ClassCastException ignored) {
                // values that can't be compared leave the editable state unchanged
            }
        }
    }

    /**
     * Properties of a shape, and top-level rows, use their bare name. A nested row joins its
     * parent's binding name with a dot, giving for example "border.color", at any depth.
     */
    public String getBindingPropertyName() {
        if (object instanceof RMShape || getParent() == null) {
            return getName();
        } else {
            return ((AnnotatedProperty) getParent()).getBindingPropertyName() + "." + getName();
        }
    }

    public void setOrderBelow(String value) {
        // Passing null clears the request, which is how the reorder loop marks a move as done.
        orderBelow = Optional.fromNullable(value);
    }

    public boolean isBindingCompatible() {
        // Only leaf rows that are not dataset keys and lack NonKeyMappable can be bound to a data
        // key.
        return getChildrenCount() <= 0 && !isDatasetKey() && !hasAnnotation(NonKeyMappable.class);
    }

    public boolean isDatasetKey() {
        // A String property counts as a dataset key when it is named "datasetKey" or carries
        // DataKeyProperty.
        return property.getPropertyType() == String.class
                && ("datasetKey".equals(getName()) || hasAnnotation(DataKeyProperty.class));
    }

    public boolean isBound() {
        return getBinding() != null;
    }

    public boolean hasValue() {
        // Compound rows show children instead of a value, so getValue returns null for them.
        return !hasAnnotation(CompoundProperty.class);
    }

    @SuppressWarnings({"unchecked"})
    private <T extends Annotation> boolean hasAnnotation(Class<T> annotationClass) {
        return getAnnotation(property, annotationClass).isPresent();
    }

    @SuppressWarnings({"MismatchedReadAndWriteOfArray"})
    private void setupColorEditors() {
        // The list passed to both color components holds only the localized display name of the
        // fill color.
        final ArrayList<String> colorNullableProperties = new ArrayList<String>();
        colorNullableProperties.add(BundleUtil.i18n("reporting.Shapes.RMShape.FillColor.Name"));

        setTableCellRenderer(new ColorEditor.ColorTableCellRenderer(true, colorNullableProperties) {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                Color c;
                // RMColor is converted with its alpha kept, null stays null for an empty swatch,
                // and any other type shows as black.
                if (value instanceof RMColor) {
                    c = new Color(((RMColor) value).getRGBA(), true);
                } else if (value instanceof Color) {
                    c = (Color) value;
                } else if (value == null) {
                    c = null;
                } else {
                    c = Color.black;
                }
                return super.getTableCellRendererComponent(table, c, isSelected, hasFocus, row, column);
            }
        });
        setCellEditor(new ColorEditor.ColorTableCellEditor(true, colorNullableProperties) {

            // Set once an RMColor has been edited, so the edited color is returned as an RMColor
            // and the bean keeps its own type.
            boolean rm = false;

            @Override
            public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
                Color c;
                if (value instanceof RMColor) {
                    c = new Color(((RMColor) value).getRGBA(), true);
                    rm = true;
                } else if (value instanceof Color) {
                    c = (Color) value;
                } else if (value == null) {
                    c = null;
                } else {
                    c = Color.black;
                }
                return super.getTableCellEditorComponent(table, c, isSelected, row, column);
            }

            public Object getCellEditorValue() {
                Color c = (Color) super.getCellEditorValue();
                // A cleared color is returned as null rather than wrapped.
                if (c == null) return null;
                return rm ? new RMColor(c) : c;
            }
        });
    }

    /**
     * Additional logic to convert RMFont to awt Font and back for the JideGrids FontCellEditor
     */
    private void setupFontEditors() {
        FontCellEditor cellEditor = new FontCellEditor() {
            @Override
            public void setCellEditorValue(Object o) {
                // The value must be an RMFont. Bold and italic are also inferred from the font
                // name, so a font named "Serif Bold Italic" gives BOLD|ITALIC. The editor gets a
                // font rebuilt from the family, that style and the size.
                RMFont rmFont = (RMFont) o;
                Font font = rmFont.awt();
                int style = Font.PLAIN;
                if (font.isBold() || font.getName().contains("Bold")) {
                    style = Font.BOLD;
                }
                if (font.isItalic() || font.getName().contains("Italic")) {
                    style |= Font.ITALIC;
                }
                super.setCellEditorValue(new Font(font.getFamily(), style, font.getSize()));
            }

            @Override
            public Object getCellEditorValue() {
                Object rawValue = super.getCellEditorValue();

                // Coerce from storage type into an RMType
                Font font = (Font) TypeUtilities.coerce(rawValue, Font.class);
                RMFont rmFont = new RMFont(font);
                return rmFont;
            }
        };

        setCellEditor(cellEditor);
    }


    private void setupDateFormatEditors() {
        // Separate instances serve as editor and renderer, so editing and painting do not share
        // state.
        setCellEditor(new DateFormatEditor());
        setTableCellRenderer(new DateFormatEditor());
    }

    private void setupNumberFormatEditors() {
        setCellEditor(new NumberFormatEditor());
        setTableCellRenderer(new NumberFormatEditor());
    }

    /**
     * Keys and values are parallel arrays, and a length mismatch throws. That exception is not
     * caught in setup or loadProperties, so it leaves loadProperties. Each label is the localized
     * base plus key.
     */
    private void setupIntegerOptions(String base, Options options) {
        String[] keys = options.keys();
        int[] ints = options.values();

        if (keys.length != ints.length) {
            throw new IllegalArgumentException("Mismatch in options for " + property);
        }

        IntEnumOption[] values = new IntEnumOption[keys.length];
        optionMap = new HashMap<Integer, IntEnumOption>();

        for (int i = 0; i < keys.length; i++) {
            values[i] = new IntEnumOption(ints[i], BundleUtil.i18n(base + keys[i]));
            // With duplicate ints, the map keeps the later entry while the combo still lists both.
            optionMap.put(ints[i], values[i]);
        }


        JComboBox<IntEnumOption> combo = new JComboBox<>(values);
        combo.setBackground(Color.WHITE);
        combo.setBorder(null);

        // The row shows the option label, and setValue converts the chosen option back to the
        // bean's numeric type.
        setType(String.class);
        setCellEditor(new DefaultCellEditor(combo));
    }

    private void setupBooleanEditors() {
        setTableCellRenderer(new BooleanCheckBoxCellRenderer());
        setCellEditor(new BooleanCheckBoxCellEditor());
    }

    @SuppressWarnings({"unchecked"})
    private void setupEnumOptions() {
        // Each exclusion is matched against the constants' toString and removed. A name that
        // matches no constant throws IllegalArgumentException.
        Object[] enums = property.getPropertyType().getEnumConstants();
        Optional<OwnedAnnotation<EnumExclusions>> options = getAnnotation(property, EnumExclusions.class);
        if (options.isPresent()) {
            String[] excluded = options.get().getAnnotation().exclusions();

            for (String exclude : excluded) {
                boolean found = false;
                for (int i = 0; i < enums.length; i++) {

                    if (enums[i].toString().equals(exclude)) {
                        enums = ArrayUtils.removeElement(enums, enums[i]);
                        found = true;
                    }
                }
                if (!found) {
                    throw new IllegalArgumentException("@EmumExclusion could not find matching enum constant for value \"" +
                            exclude + "\"");
                }
            }
        }

        JComboBox<?> combo = new JComboBox<>(enums);
        combo.setBackground(Color.WHITE);
        combo.setBorder(null);
        setCellEditor(new DefaultCellEditor(combo));
    }


    @SuppressWarnings({"unchecked"})
    static <T extends Annotation> Optional<OwnedAnnotation<T>> getAnnotation(PropertyDescriptor property, Class<T> annotationClass) {
        // walk this class and any superclass looking for the appropriate annotation,
        // checking the setter followed by the getter

        Method setter = property.getWriteMethod();
        while (setter != null) {
            T annotation = setter.getAnnotation(annotationClass);
            if (annotation != null) {
                return Optional.of(new OwnedAnnotation<T>(annotation, setter));
            }
            setter = getSuperMethod(setter);
        }

        Method getter = property.getReadMethod();
        while (getter != null) {
            T annotation = getter.getAnnotation(annotationClass);
            if (annotation != null) {
                return Optional.of(new OwnedAnnotation<T>(annotation, getter));
            }
            getter = getSuperMethod(getter);
        }

        return Optional.absent();
    }

    /**
     * Utility class to track the actual annotation found, along with the method it was declared on.
     */
    public static class OwnedAnnotation<T extends Annotation> {

        final T annotation;
        final Method method;

        OwnedAnnotation(T annotation, Method method) {
            this.annotation = annotation;
            this.method = method;
        }

        public T getAnnotation() {
            return annotation;
        }

        public Class<?> getDeclaringClass() {
            return method.getDeclaringClass();
        }
    }

    /**
     * Returns the nearest superclass's declared method with the same name and parameter types, of
     * any visibility, or null once Object has been passed.
     */
    private static Method getSuperMethod(Method m) {
        Class<?> superClass = m.getDeclaringClass().getSuperclass();
        while (superClass != null) {
            try {
                return superClass.getDeclaredMethod(m.getName(), (Class[]) m.getParameterTypes());
            } catch (NoSuchMethodException e) {
                superClass = superClass.getSuperclass();
            }
        }
        return null;
    }

    @Override
    public void setValue(Object o) {
        try {
            // A bound row stores the edited text as the binding key rather than changing the bean.
            if (bound) {
                setBinding(TypeUtilities.toString(o));
            } else {
                // A combo choice from integer options is turned back into its int and coerced to
                // the bean's property type.
                if (o instanceof IntEnumOption) {
                    int intValue = ((IntEnumOption) o).getValue();
                    o = TypeUtilities.coerce(intValue, property.getPropertyType());
                }
                // Other selections are written first and the primary object last. Any exception is
                // shown and swallowed, so a failure partway leaves the objects already written
                // changed.
                for (RMObject other : others) {
                    RMKey.setValue(other, property.getName(), o);
                }
                RMKey.setValue(object, property.getName(), o);
            }
        } catch (Exception e) {
            ErrorUtil.showError(e);
        }
    }

    public Object getValue() {
        // The value comes from the binding key, with "" if the binding has gone since setup, or
        // otherwise from the primary object only. For option rows the stored int is translated
        // through optionMap, and an int with no option gives null.
        if (!hasValue()) {
            return null;
        }
        if (bound) {
            Binding b = getBinding();
            return b == null ? "" : b.getKey();
        } else {
            Object value = RMKey.getValue(object, property.getName());
            if (optionMap != null) {
                value = optionMap.get(TypeUtilities.toInteger(value));
            }
            return value;
        }
    }

    /**
     * A combo entry pairing a stored int with the localized label that toString returns for
     * display.
     */
    private static class IntEnumOption {

        final int value;
        final String text;

        private IntEnumOption(int value, String text) {
            this.value = value;
            this.text = text;
        }

        public int getValue() {
            return value;
        }

        @Override
        public String toString() {
            return text;
        }
    }

}
