// Stand-in for JIDE's commercial com.jidesoft.grid: one row of a property table (name, value, editor, child rows).
package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.CellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * A named value shown as one row of a {@link PropertyTable}. Subclasses supply the value; the table edits it through
 * the property's cell editor (or the table's default editor for its type) and shows it through its renderer.
 */
public abstract class Property {
    private String name;
    private String displayName;
    private String description;
    private Class<?> type = Object.class;
    private boolean preferred;
    private boolean editable = true;
    private boolean expanded;
    private CellEditor cellEditor;
    private TableCellRenderer tableCellRenderer;
    private Property parent;
    final List<Property> children = new ArrayList<>();
    private final Set<String> dependingProperties = new LinkedHashSet<>();
    /** The model currently showing this property, told when the child rows change. */
    PropertyTableModel<?> model;

    public abstract Object getValue();

    public abstract void setValue(Object value);

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The text shown in the name column; the name when no display name is set. */
    public String getDisplayName() {
        return displayName != null ? displayName : name;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setCategory(String category) {
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Class<?> getType() {
        return type;
    }

    public void setType(Class<?> type) {
        this.type = type;
    }

    public boolean isPreferred() {
        return preferred;
    }

    public void setPreferred(boolean preferred) {
        this.preferred = preferred;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /** The editor of the value cell, or null for the table's default editor of the property's type. */
    public CellEditor getCellEditor() {
        return cellEditor;
    }

    public void setCellEditor(CellEditor cellEditor) {
        this.cellEditor = cellEditor;
    }

    /** The renderer of the value cell, or null for the table's default renderer of the property's type. */
    public TableCellRenderer getTableCellRenderer() {
        return tableCellRenderer;
    }

    public void setTableCellRenderer(TableCellRenderer tableCellRenderer) {
        this.tableCellRenderer = tableCellRenderer;
    }

    public Property getParent() {
        return parent;
    }

    public void addChild(Property child) {
        child.parent = this;
        children.add(child);
        childrenChanged();
    }

    public void removeAllChildren() {
        for (Property child : children) {
            child.parent = null;
        }
        children.clear();
        childrenChanged();
    }

    public int getChildrenCount() {
        return children.size();
    }

    /** Names the property that must be told when this property's value changes. */
    public void addDependingProperty(String name) {
        dependingProperties.add(name);
    }

    public Set<String> getDependingProperties() {
        return dependingProperties;
    }

    private void childrenChanged() {
        if (model != null) {
            model.refresh();
        }
    }
}
