// Stand-in for JIDE's commercial com.jidesoft.grid: the table model of a property table (name and value columns).
package com.jidesoft.grid;

import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Shows a list of properties as rows, each expanded property followed by its children. Column 0 holds the property
 * itself (drawn as its display name), column 1 its value.
 */
public class PropertyTableModel<T extends Property> extends AbstractTableModel {
    private final List<T> originalProperties;
    private final List<Property> rows = new ArrayList<>();
    private final List<Integer> levels = new ArrayList<>();

    public PropertyTableModel(List<T> properties) {
        this.originalProperties = new ArrayList<>(properties);
        buildRows();
    }

    /** The top-level properties, live: after changing this list call {@link #refresh()}. */
    public List<T> getOriginalProperties() {
        return originalProperties;
    }

    /** Rebuilds the rows from the properties and their expansion state. */
    public void refresh() {
        buildRows();
        fireTableDataChanged();
    }

    private void buildRows() {
        rows.clear();
        levels.clear();
        for (Property p : originalProperties) {
            addRows(p, 0);
        }
    }

    private void addRows(Property p, int level) {
        p.model = this;
        rows.add(p);
        levels.add(level);
        for (Property child : p.children) {
            if (p.isExpanded()) {
                addRows(child, level + 1);
            } else {
                child.model = this;
            }
        }
    }

    /** The property shown in the given row, or null when there is no such row. */
    @SuppressWarnings("unchecked")
    public T getPropertyAt(int row) {
        return row >= 0 && row < rows.size() ? (T) rows.get(row) : null;
    }

    /** The property with the given name, at any depth, or null. */
    @SuppressWarnings("unchecked")
    public T getProperty(String name) {
        return (T) find(originalProperties, name);
    }

    private static Property find(List<? extends Property> list, String name) {
        for (Property p : list) {
            if (p.getName() != null && p.getName().equals(name)) {
                return p;
            }
            Property found = find(p.children, name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The nesting depth of the row's property (0 for a top-level property). */
    int getLevelAt(int row) {
        return levels.get(row);
    }

    void setAllExpanded(List<? extends Property> list) {
        for (Property p : list) {
            p.setExpanded(true);
            setAllExpanded(p.children);
        }
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return 2;
    }

    @Override
    public Object getValueAt(int row, int column) {
        Property p = rows.get(row);
        return column == 0 ? p : p.getValue();
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return column == 1 && rows.get(row).isEditable();
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        Property p = rows.get(row);
        if (column != 1) {
            return;
        }
        if (value instanceof String text && p.getType() != String.class && p.getType() != Object.class) {
            value = convert(text, p.getType());
            if (value == null && !text.isEmpty()) {
                return; // text that is no value of the property's type leaves the value as it was
            }
        }
        p.setValue(value);
        fireTableRowsUpdated(row, row);
    }

    /** Text typed into the default editor as a value of the given type (static valueOf(String) or a String constructor). */
    private static Object convert(String text, Class<?> type) {
        if (text.isEmpty()) {
            return null;
        }
        Class<?> boxed = MethodType.methodType(type).wrap().returnType();
        try {
            Method valueOf = boxed.getMethod("valueOf", String.class);
            if (Modifier.isStatic(valueOf.getModifiers()) && boxed.isAssignableFrom(valueOf.getReturnType())) {
                return valueOf.invoke(null, text.trim());
            }
            return boxed.getConstructor(String.class).newInstance(text);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
