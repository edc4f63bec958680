package com.garvozo.factorypmi.plugins.reporting.components.rowselector;

import java.io.Serializable;

/**
 * One level of a {@link com.garvozo.factorypmi.plugins.reporting.components.RowSelectorTree}: it sorts the rows of
 * a node into child nodes by the group that the value of its column falls in (a year, a shift, a string...).
 */
public abstract class Filter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String columnName;
    private String iconPath;
    private boolean reverseSort;

    /** A copy with the same settings. */
    public abstract Filter copyFilter();

    /** The group of a column value (ordered by its natural order), or null if the value fits none. */
    public abstract Comparable<?> getGroup(Object value);

    /** The text of a group's node. */
    public String getGroupText(Object group) {
        return String.valueOf(group);
    }

    /** Copies the settings every filter has into the copy, and returns it. */
    protected <T extends Filter> T copyBaseTo(T copy) {
        copy.setColumnName(columnName);
        copy.setIconPath(iconPath);
        copy.setReverseSort(reverseSort);
        return copy;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    /** The image path of the icon of this filter's nodes, or null. */
    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    /** Whether the nodes are listed in descending order. */
    public boolean isReverseSort() {
        return reverseSort;
    }

    public void setReverseSort(boolean reverseSort) {
        this.reverseSort = reverseSort;
    }
}
