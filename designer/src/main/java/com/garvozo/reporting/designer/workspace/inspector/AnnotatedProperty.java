/*
 * Builds the rows of a property-inspector table for a report shape by reflecting over the JavaBean
 * properties of an RMObject and keeping those whose getter or setter, or a superclass declaration
 * of either, carries @ShapeProperty. Each row wraps one PropertyDescriptor. setup() resolves
 * localized texts from a key base plus the annotation value and chooses a cell editor and renderer
 * from binding state, annotations and property type. Compound properties recursively load their
 * nested object's properties as child rows, whose binding names are dotted paths through their
 * ancestors. After loading, editableIf dependents are linked to their driving rows, the list is
 * sorted, and orderBelow moves are applied. Writes go to the edited object and every object in
 * others, or to the shape's binding when the row is bound.
 */
package com.garvozo.reporting.designer.workspace.inspector;

import com.google.common.base.Objects;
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
import java.util.Optional;
import java.util.Set;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * One inspector row backed by a bean property of object; shape is the owning shape used for
 * bindings and dataset lookup, and differs from object when the row belongs to a nested compound
 * value.
 */
public class AnnotatedProperty extends Property {
    private final LoggerEx logger = LogUtil.getLogger("reporting.Designer.Properties");

    private final ReportingResourceEditor editor;
    private final RMShape shape;
    private final RMObject object;
    /**
     * Extra selected objects that receive the same writes in setValue; never null after
     * construction.
     */
    private final List<RMObject> others;
    private final PropertyDescriptor property;
    private Map<Integer, IntEnumOption> optionMap;
    /**
     * Cached by setup(); when true, reads and writes go through the shape binding instead of the
     * object.
     */
    private boolean bound;
    /**
     * Holds the property name, not the display name, of the row this one must sit directly under;
     * cleared once the move is made.
     */
    private Optional<String> orderBelow = Optional.empty();
    private Optional<Pair<String, String>> editableIf = Optional.empty();
    private Optional<Pair<String, String>> visibleIf = Optional.empty();
    public int deletionIndex = -1;

    /**
     * The shape is passed as both owner and edited object with no parent, so top-level binding
     * names are plain property names.
     */
    public static List<AnnotatedProperty> loadProperties(ReportingResourceEditor editor, RMShape shape, List<RMObject> others) {
        return loadProperties(editor, shape, shape, null, others);
    }

    private static List<AnnotatedProperty> loadProperties(
        ReportingResourceEditor editor,
        RMShape shape,
        RMObject object,
        Property parent,
        List<RMObject> others
    ) {
        // A compound property whose value is null reaches here and yields no child rows.
        if (object == null) {
            return Collections.emptyList();
        }

        //return a List of properties to render
        LoggerEx log = LogUtil.getLogger("reporting.Designer.Properties");

        try {
            BeanInfo beanInfo = Introspector.getBeanInfo(object.getClass());
            List<AnnotatedProperty> properties = new ArrayList<>();
            Set<String> omitTheseProperties = new HashSet<>();
            Set<String> readOnlyProperties = new HashSet<>();

            //find properties that the class annotation wants us to hide
            Class<?> clazz = object.getClass();
            // Collects @HiddenProperties and @ReadOnlyProperties from the class and its RMObject
            // superclasses; the walk stops at the first superclass that is not an RMObject, so
            // annotations above it are ignored.
            while (clazz != null) {
                HiddenProperties hidden = clazz.getAnnotation(HiddenProperties.class);
                if (hidden != null) {
                    // Nested objects qualify hidden names with the parent row's binding name, e.g.
                    // hidden "color" under a parent named "border" is checked against binding
                    // "border.color".
                    String prefix = (object instanceof RMShape || parent == null)
                        ? "" : ((AnnotatedProperty) parent).getBindingPropertyName() + ".";
                    // Only unbound names are hidden, so a hidden property that has a binding still
                    // appears and its binding stays editable.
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

            //now need to loop over the properties and if the property is annotated, it's kosher
            for (PropertyDescriptor pd : beanInfo.getPropertyDescriptors()) {
                //if the read method is null, it's not an actual readable property
                //and if hidden, we want to hide it
                if (pd.getReadMethod() != null &&
                    !omitTheseProperties.contains(pd.getName()) &&
                    getAnnotation(pd, ShapeProperty.class).isPresent()
                ) {
                    // The row joins its parent before setup because setup calls isBound, which
                    // builds the binding name through getParent().
                    AnnotatedProperty annotatedProperty = new AnnotatedProperty(editor, shape, object, others, pd);
                    if (parent != null) {
                        parent.addChild(annotatedProperty);
                    }
                    // Since the filter above already required @ShapeProperty, setup fails only if
                    // that lookup changes; a failure drops every row built so far and returns an
                    // empty list.
                    if (!annotatedProperty.setup()) {
                        ErrorUtil.showError("Error setting up property: %s".formatted(annotatedProperty.getName()));
                        return Collections.emptyList();
                    }
                    properties.add(annotatedProperty);

                    //========== Handle orderBelow
                    Optional<OwnedAnnotation<OrderBelow>> orderBelow = getAnnotation(pd, OrderBelow.class);
                    if (orderBelow.isPresent()) {
                        log.debugf("For property %s, 'orderBelow' is present", annotatedProperty.getName());
                        annotatedProperty.setOrderBelow(orderBelow.get().getAnnotation().value());
                    }

                    //========== Handle editableIf
                    Optional<OwnedAnnotation<EditableIf>> editableIf = getAnnotation(pd, EditableIf.class);
                    // Linking waits for the second pass, since the driving row may come later in
                    // descriptor order.
                    if (editableIf.isPresent()) {
                        Pair<String, String> pair = Pair.of(
                            editableIf.get().getAnnotation().property(),
                            editableIf.get().getAnnotation().value()
                        );
                        annotatedProperty.editableIf = Optional.of(pair);
                    }

                    //========== Handle readonly properties
                    if (readOnlyProperties.contains(pd.getName())) {
                        annotatedProperty.setEditable(false);
                    }
                }
            }

            //After all the properties are loaded, we go back around and link them up
            for (AnnotatedProperty property : properties) {
                // Second pass: every row of this object now exists, so driving rows can be looked
                // up by name.
                log.tracef("Found %s Property: %s", shape.getName(), property.getName());

                //First make the editableIf links
                if (property.editableIf.isPresent()) {
                    log.debugf("For property %s, 'editableIf' is present", property.getName());
                    String drivingPropertyName = property.editableIf.get().getKey();
                    AnnotatedProperty drivingProperty = find(properties, drivingPropertyName);
                    if (drivingProperty != null) {
                        //Register with the driving property so the depender will be notified
                        drivingProperty.addDependingProperty(property.getName());
                        //Notify the depender the current state of the property
                        property.notifyDrivingPropChanged(drivingProperty.getValue());
                        log.debugf("For property %s, driving property is %s", property.getName(), drivingProperty.getName());
                    } else {
                        // With no driver found, the dependent's editability stays as setup left
                        // it.
                        log.warnf("Driving property \"%s\" not found for @EditableIf on \"%s\"\n", drivingPropertyName, property.getName());
                    }
                }

                //Now make the visibleIf links
                if (property.visibleIf.isPresent()) {
                    log.debugf("For property %s, 'visibleIf' is present", property.getName());
                    String drivingPropertyName = property.visibleIf.get().getKey();
                    AnnotatedProperty drivingProperty = find(properties, drivingPropertyName);
                    if (drivingProperty != null) {
                        //Register with the driving property so the depender will be notified
                        drivingProperty.addDependingProperty(property.getName());
                        //Notify the depender the current state of the property
                        property.notifyDrivingPropChanged(drivingProperty.getValue());
                        log.debugf("For property %s, driving property is %s", property.getName(), drivingProperty.getName());
                    } else {
                        log.warnf("Driving property \"%s\" not found for @VisibleIf on \"%s\"\n", drivingPropertyName, property.getName());
                    }
                }
            }

            // Preferred rows come first, then case-insensitive display-name order; e.g. preferred
            // "Width" precedes plain "alpha", and plain "alpha" precedes plain "Beta".
            properties.sort((first, second) -> {
                if (first.isPreferred() == second.isPreferred()) {
                    return first.getDisplayName().compareToIgnoreCase(second.getDisplayName());
                } else {
                    return (first.isPreferred()) ? -1 : 1;
                }
            });

            /*
             * Now we handle Property.orderBelow.  The orderBelow annotation annotates a property with the name of a property that
             * we need to order *below* in the list, THE NAME AND NOT THE DISPLAY NAME.
             *
             * To handle this, we have to manipulate the sorted list.
             * */
            AnnotatedProperty reorder;
            // Each pass moves one property and clears its orderBelow, so the loop runs at most
            // once per property.
            while ((reorder = findOrderBelow(properties)) != null) {
                String targetProp = reorder.orderBelow.get();
                reorder.setOrderBelow(null); // unset so we don't match again
                // orderBelow was cleared just above, so a missing target cannot make the loop pick
                // the same row again.
                AnnotatedProperty target = find(properties, targetProp);
                if (target != null) {
                    // Removal happens before indexOf, so the insert index reflects the shortened
                    // list; e.g. [A, B, C] with C below A becomes [A, B], A is at 0, and C is
                    // inserted at 1, giving [A, C, B].
                    properties.remove(reorder);
                    int index = properties.indexOf(target);
                    properties.add(index + 1, reorder);
                    log.tracef("Moved property %s to index %s", reorder.getName(), index + 1);
                } else {
                    log.warnf("Unable to find OrderBelow target: %s", targetProp);
                }
            }

            return properties;
        } catch (IntrospectionException e) {
            // Introspection failure shows an error and the inspector gets no rows for this object.
            ErrorUtil.showError(e);
            return Collections.emptyList();
        }
    }

    /**
     * Returns the unprefixed names whose prefixed form has no binding on the shape, matching the
     * unprefixed pd.getName() checked by the caller.
     */
    private static List<String> filterUnboundProperties(RMShape shape, String[] properties, String prefix) {
        List<String> unboundProperties = new ArrayList<>(properties.length);
        for (String prop : properties) {
            if (shape.getBinding(prefix + prop) == null) {
                unboundProperties.add(prop);
            }
        }
        return unboundProperties;
    }

    @Nullable
    private static AnnotatedProperty findOrderBelow(@NonNull List<AnnotatedProperty> list) {
        // Returns the first property whose target is found in the list and has no pending
        // orderBelow of its own. Chained requests therefore resolve target-first, and each
        // move lands under a target that has already settled.
        for (AnnotatedProperty p : list) {
            // A cycle such as A below B and B below A never qualifies, because each target still
            // has its own pending orderBelow, so both rows keep their sorted positions; a row
            // ordered below itself is skipped the same way.
            if (p.orderBelow.isPresent()) {
                for (int i = 0; i < list.size(); i++) {
                    // find the index of the target
                    if (list.get(i).getName().equals(p.orderBelow.get()) &&
                        list.get(i).orderBelow.isEmpty()
                    ) {
                        return p;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Linear match on the property name, not the display name; returns the first hit or null, and
     * name must be non-null.
     */
    private static AnnotatedProperty find(List<AnnotatedProperty> list, String name) {
        for (AnnotatedProperty p : list) {
            if (name.equals(p.getName())) {
                return p;
            }
        }
        return null;
    }

    private AnnotatedProperty(
        ReportingResourceEditor editor,
        RMShape shape,
        RMObject object,
        List<RMObject> others,
        PropertyDescriptor property) {

        this.editor = editor;
        this.shape = shape;
        this.object = object;
        // Normalizing null to a shared empty list lets setup and setValue loop over others without
        // a null check.
        this.others = others != null ? others : _EMPTY;
        this.property = property;
    }

    private final static List<RMObject> _EMPTY = Collections.emptyList();

    /**
     * Looked up on the owning shape with the dotted name, so nested rows bind through the
     * top-level shape.
     */
    private @Nullable Binding getBinding() {
        return shape.getBinding(getBindingPropertyName());
    }

    /**
     * Starts at the shape's parent, not the shape, and uses only the nearest ancestor with a
     * non-blank dataset key; e.g. dataset "orders" turns key "orders.total" into "total" and
     * leaves "customer.name" as is.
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
                return key.substring(prefix.length());
            }
        }

        return key;
    }

    public void setBinding(String binding) {
        shape.addBinding(getBindingPropertyName(), binding);
    }

    public boolean setup() {
        Optional<OwnedAnnotation<ShapeProperty>> optionalAnnotation = getAnnotation(property, ShapeProperty.class);

        if (optionalAnnotation.isEmpty()) {
            logger.warnf("Property %s does not have a ShapeProperty annotation", property.getName());
            return false;
        }
        OwnedAnnotation<ShapeProperty> annotation = optionalAnnotation.get();
        // KeyBase is read from the class that declared the annotated method, not the runtime
        // class, so an inherited property keeps its declaring class's keys; e.g. base
        // "reporting.Shapes.RMShape" and key "FillColor" give the name key
        // "reporting.Shapes.RMShape.FillColor.Name".
        KeyBase baseAnnotation = annotation.getDeclaringClass().getAnnotation(KeyBase.class);
        String base = baseAnnotation == null ? "" : baseAnnotation.value();
        if (StringUtils.isNotBlank(base)) {
            base = base + ".";
        }
        String key = annotation.getAnnotation().value();

        //first, the table stuff
        setName(property.getName());
        setDisplayName(BundleUtil.i18n(base + key + ".Name"));
        setCategory(BundleUtil.i18n(base + key + ".Category"));
        setDescription(BundleUtil.get().getString(base + key + ".Description"));
        setType(property.getPropertyType());
        setPreferred(hasAnnotation(Preferred.class));

        // Binding is checked first: a bound row edits the key text as a String whatever the
        // property's real type is.
        bound = isBound();
        if (bound) {
            setType(String.class);
            setCellEditor(new KeyMappedEditor(editor, this));
            setTableCellRenderer(new KeyMappedRenderer());
        } else {
            // First match wins in this order: @Options, color, font, enum, boolean, date format,
            // number format; e.g. an int property with @Options gets the combo even if it also has
            // @NumberFormatProperty.
            Optional<OwnedAnnotation<Options>> options = getAnnotation(property, Options.class);
            if (options.isPresent()) {
                //integer options => use combobox
                setupIntegerOptions(base, options.get().getAnnotation());
            } else if (property.getPropertyType() == RMColor.class || property.getPropertyType() == java.awt.Color.class) {
                setupColorEditors();
            } else if (property.getPropertyType() == RMFont.class) {
                setupFontEditors();
            } else if (property.getPropertyType().isEnum()) {
                setupEnumOptions();
            } else if (TypeUtilities.isBoolean(property.getPropertyType())) {
                setupBooleanEditors();
            } else if (hasAnnotation(DateFormatProperty.class)) {
                setupDateFormatEditors();
            }else if (hasAnnotation(NumberFormatProperty.class)) {
                setupNumberFormatEditors();
            } else {
                // Clearing matters because notifyPropChanged reruns setup on the same row, which
                // could otherwise keep an editor from an earlier run.
                setCellEditor(null);
                setTableCellRenderer(null);
            }
        }

        // A compound row is a non-editable header; its children are removed first so a rerun of
        // setup rebuilds rather than duplicates them.
        if (hasAnnotation(CompoundProperty.class)) {
            setEditable(false);
            RMObject value = (RMObject) RMKey.getValue(object, property.getName());
            removeAllChildren();
            if (value != null) {
                List<RMObject> otherDeep = new ArrayList<>();

                for (RMObject o : others) {
                    RMObject otherValue = (RMObject) RMKey.getValue(o, property.getName());
                    // Only nested values of the same concrete class join the child rows' others,
                    // so multi-object writes reach only matching nested objects.
                    if (otherValue != null && otherValue.getClass() == value.getClass()) {
                        otherDeep.add(otherValue);
                    }
                }

                // The returned list is not needed here: each child row is attached to this row
                // through parent.addChild inside the call.
                loadProperties(editor, shape, value, this, otherDeep);
            }

        }

        return true;
    }

    public RMShape getShape() {
        return shape;
    }

    /**
     * Only compound rows react: rerunning setup rebuilds child rows from the nested object's
     * current value.
     */
    public void notifyPropChanged() {
        if (hasAnnotation(CompoundProperty.class)) {
            //rebuild child list
            setup();
        }
    }

    /**
     * Only editableIf is evaluated; a null result from evaluate leaves editability unchanged.
     */
    public void notifyDrivingPropChanged(Object newValue) {
        //========== Process editableIf
        if (editableIf.isPresent()) {
            String requiredValue = editableIf.get().getValue().trim();
            Boolean evaluatedValue = evaluate(newValue, requiredValue);
            if (evaluatedValue != null) {
                setEditable(evaluatedValue);
            }
        }
    }

    private @Nullable Boolean evaluate(Object newValue, String requiredValue) {
        // Null becomes "", so a plain required value is then coerced to String and compared as
        // text.
        if (newValue == null) {
            newValue = "";
        }

        try {
            //=========== Evaluate the required value with its prefixed value
            if (requiredValue.startsWith(">")) {
                Number requiredNumber = TypeUtilities.toNumber(requiredValue.substring(1).trim());
                Number valueAsNumber = TypeUtilities.toNumber(newValue);
                return valueAsNumber.doubleValue() > requiredNumber.doubleValue();
            }

            if (requiredValue.startsWith("<")) {
                Number requiredNumber = TypeUtilities.toNumber(requiredValue.substring(1).trim());
                Number valueAsNumber = TypeUtilities.toNumber(newValue);
                return valueAsNumber.doubleValue() < requiredNumber.doubleValue();
            }

            // "eq:" compares trimmed text case-insensitively, e.g. "eq:Left" matches a value whose
            // toString is "LEFT".
            if (requiredValue.startsWith("eq:")) {
                String requiredValueStr = requiredValue.substring(3).trim();
                String valueAsString = newValue.toString();
                return requiredValueStr.equalsIgnoreCase(valueAsString);
            }

            //=========== Special evaluation if new value type is not string/number
            Object requiredValueCoerced = TypeUtilities.coerce(requiredValue, newValue.getClass());  //ClassCastException
            return Objects.equal(newValue, requiredValueCoerced);
        } catch (ClassCastException ignored) {
        }

        return null;
    }

    /**
     * Rows on a shape, or with no parent, use their plain name; a nested row named "color" under
     * parent "border" gives "border.color".
     */
    public String getBindingPropertyName() {
        if (object instanceof RMShape || getParent() == null) {
            return getName();
        } else {
            return ((AnnotatedProperty) getParent()).getBindingPropertyName() + "." + getName();
        }
    }

    /**
     * Passing null clears the request, which is how loadProperties marks a move as done.
     */
    public void setOrderBelow(String value) {
        orderBelow = Optional.ofNullable(value);
    }

    public boolean isBindingCompatible() {
        return getChildrenCount() <= 0
               && !isDatasetKey()
               && !hasAnnotation(NonKeyMappable.class);
    }

    public boolean isDatasetKey() {
        return property.getPropertyType() == String.class &&
               ("datasetKey".equals(getName()) || hasAnnotation(DataKeyProperty.class));
    }

    public boolean isBound() {
        return getBinding() != null;
    }

    /**
     * Compound rows carry no value of their own, so getValue returns null for them.
     */
    public boolean hasValue() {
        return !hasAnnotation(CompoundProperty.class);
    }

    private <T extends Annotation> boolean hasAnnotation(Class<T> annotationClass) {
        return getAnnotation(property, annotationClass).isPresent();
    }

    private void setupColorEditors() {
        // The fill color's display name is passed as the nullable entry for the color renderer and
        // editor.
        ArrayList<String> colorNullableProperties = new ArrayList<>();
        colorNullableProperties.add(BundleUtil.i18n("reporting.Shapes.RMShape.FillColor.Name"));
        setTableCellRenderer(new ColorEditor.ColorTableCellRenderer(true, colorNullableProperties) {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                           boolean hasFocus, int row, int column) {
                //convert the value to an awt Color to render
            	java.awt.Color c;
                // RMColor is shown through its RGBA value with alpha kept; any unknown non-null
                // value renders as black.
                if (value instanceof RMColor) {
                    c = new java.awt.Color(((RMColor) value).getRGBA(), true);
                } else if (value instanceof java.awt.Color) {
                    c = (java.awt.Color) value;
                } else if (value == null){
                    c = null;
                } else {
                    c = java.awt.Color.black;
                }
                return super.getTableCellRendererComponent(table, c, isSelected, hasFocus, row, column);
            }
        });
        setCellEditor(new ColorEditor.ColorTableCellEditor(true, colorNullableProperties) {
            // Set once an RMColor is loaded so getCellEditorValue turns the chosen awt Color back
            // into an RMColor.
            boolean rm = false;

            @Override
            public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
                //convert the value to an awt Color to edit
                        java.awt.Color c;
                if (value instanceof RMColor) {
                    c = new java.awt.Color(((RMColor) value).getRGBA(), true);
                    rm = true;
                } else if (value instanceof java.awt.Color) {
                    c = (java.awt.Color) value;
                } else if (value == null){
                    c = null;
                } else {
                    c = java.awt.Color.black;
                }
                return super.getTableCellEditorComponent(table, c, isSelected, row, column);
            }

            @Override
            public Object getCellEditorValue() {
                java.awt.Color c = (java.awt.Color) super.getCellEditorValue();
                if (c == null) {
                    return null;
                } else {
                    // A null choice stays null, which is what the nullable color list allows.
                    return rm ? new RMColor(c) : c;
                }
            }
        });
    }

    private void setupFontEditors() {
        setCellEditor(new FontCellEditor() {

            @Override
            public void setCellEditorValue(Object o) {
                // Style is rebuilt from isBold/isItalic or from the font name, e.g. a name
                // containing "Bold Italic" gives BOLD | ITALIC on a fresh Font of the same family
                // and size.
                RMFont rmFont = (RMFont) o;
                Font font = rmFont.awt();

                //awt.Font doesn't handle styles normally, but this font
                //is derived from the RMFont so it will have styling flags
                //that don't show up when in an editor.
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
                // The edited value is coerced to an awt Font and wrapped back into an RMFont, the
                // property's type.
                Font font = (Font) TypeUtilities.coerce(rawValue, Font.class);
                return new RMFont(font);
            }
        });
    }

    private void setupDateFormatEditors() {
        setCellEditor(new DateFormatEditor());
        setTableCellRenderer(new DateFormatEditor());
    }
    private void setupNumberFormatEditors() {
        setCellEditor(new NumberFormatEditor());
        setTableCellRenderer(new NumberFormatEditor());
    }

    private void setupIntegerOptions(String base, Options options) {
        String[] keys = options.keys();
        int[] ints = options.values();
        // keys and values are parallel arrays; a length mismatch throws and aborts setup.
        if (keys.length != ints.length) {
            throw new IllegalArgumentException("Mismatch in options for " + property);
        }

        IntEnumOption[] values = new IntEnumOption[keys.length];
        optionMap = new HashMap<>();
        for (int i = 0; i < keys.length; i++) {
            // Labels come from base plus key; e.g. keys {"Left","Right"} with values {0,2} map 0
            // to Left and 2 to Right.
            values[i] = new IntEnumOption(ints[i], BundleUtil.i18n(base + keys[i]));
            optionMap.put(ints[i], values[i]);
        }

        JComboBox<IntEnumOption> combo = new JComboBox<>(values);
        combo.setBackground(java.awt.Color.WHITE);
        //remove the default border
        combo.setBorder(null);
        // Typed as String so the table treats the combo entry as text; setValue later unwraps the
        // entry back to its int.
        setType(String.class);
        setCellEditor(new DefaultCellEditor(combo));
    }

    private void setupBooleanEditors() {
        setTableCellRenderer(new BooleanCheckBoxCellRenderer());
        setCellEditor(new BooleanCheckBoxCellEditor());
    }

    private void setupEnumOptions() {
        Object[] enums = property.getPropertyType().getEnumConstants();

        Optional<OwnedAnnotation<EnumExclusions>> options = getAnnotation(property, EnumExclusions.class);

        if (options.isPresent()) {
            String[] excluded = options.get().getAnnotation().exclusions();
            // Exclusions match constants by toString; any exclusion naming no constant throws.
            for (String exclude : excluded) {
                boolean found = false;
                for (int i = 0; i < enums.length; i++) {
                    if (enums[i].toString().equals(exclude)) {
                        enums = ArrayUtils.removeElement(enums, enums[i]);
                        found = true;
                    }
                }

                if (!found) {
                    throw new IllegalArgumentException("@EmumExclusion could not find matching " +
                                                       "enum constant for value \"" + exclude + "\"");
                }
            }
        }

        JComboBox<?> combo = new JComboBox<>(enums);
        combo.setBackground(java.awt.Color.WHITE);
        combo.setBorder(null);
        setCellEditor(new DefaultCellEditor(combo));
    }

    /**
     * Simplistic method of analyzing annotations that allows for a hierarchy of inheritance
     */
    static <T extends Annotation> Optional<OwnedAnnotation<T>> getAnnotation(
        PropertyDescriptor property,
        Class<T> annotationClass
    ) {
        //note that write method is higher in priority than read method
        for (Method setter = property.getWriteMethod(); setter != null; setter = getSuperMethod(setter)) {
            // The whole setter chain, up through superclass declarations, is searched before any
            // getter, so a setter annotation wins even over one on a subclass getter.
            T annotation = setter.getAnnotation(annotationClass);
            if (annotation != null) {
                return Optional.of(new OwnedAnnotation<>(annotation, setter));
            }
        }

        for (Method getter = property.getReadMethod(); getter != null; getter = getSuperMethod(getter)) {
            T annotation = getter.getAnnotation(annotationClass);
            if (annotation != null) {
                return Optional.of(new OwnedAnnotation<>(annotation, getter));
            }
        }

        return Optional.empty();
    }

    public static class OwnedAnnotation<T extends Annotation> {
        final T annotation;
        final Method method;

        OwnedAnnotation(T annotation, Method method) {
            this.annotation = annotation;
            this.method = method;
        }

        public T getAnnotation() {
            return this.annotation;
        }

        public Class<?> getDeclaringClass() {
            return this.method.getDeclaringClass();
        }
    }

    private static Method getSuperMethod(Method m) {
        Class<?> superClass = m.getDeclaringClass().getSuperclass();
        while (superClass != null) {
            try {
                // getDeclaredMethod finds the nearest superclass declaring the same name and
                // parameter types, whatever its visibility; null once the hierarchy runs out.
                return superClass.getDeclaredMethod(m.getName(), m.getParameterTypes());
            } catch (NoSuchMethodException e) {
                superClass = superClass.getSuperclass();
            }
        }
        return null;
    }

    @Override
    public void setValue(Object o) {
        try {
            // A bound row stores the value's text as the binding key instead of touching the
            // object.
            if (bound) {
                setBinding(TypeUtilities.toString(o));
            } else {
                // A combo selection arrives as an IntEnumOption; its int is coerced to the
                // property's type, e.g. 2 to an int or Integer.
                if (o instanceof IntEnumOption) { //value from combobox
                    int intValue = ((IntEnumOption) o).getValue();
                    o = TypeUtilities.coerce(intValue, property.getPropertyType());
                }
                // Every other selected object gets the same value before the main object; any
                // exception is shown to the user rather than thrown.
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
        if (!hasValue()) {
            return null;
        } else if (bound) {
            Binding b = getBinding();
            return b == null ? "" : b.getKey();
        } else {
            Object value = RMKey.getValue(object, property.getName());
            // For @Options rows the stored number is swapped for its combo entry; an unlisted
            // number maps to null.
            if (optionMap != null) {
                value = optionMap.get(TypeUtilities.toInteger(value));
            }
            return value;
        }
    }

    /**
     * A combo entry pairing a stored int with the localized label that toString shows.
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
