package com.garvozo.factorypmi.plugins.reporting.components.columnselector;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One dataset of a {@link com.garvozo.factorypmi.plugins.reporting.components.ColumnSelectorPanel}: its name (the
 * panel's properties {@code <name>_in} and {@code <name>_out}), the title of its group, the columns never offered
 * and the display names of columns.
 */
public class DataSetConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String groupingTitle;
    private ColumnFilteredDataSet filteredDataSet = new ColumnFilteredDataSet();
    private List<String> excludedColumns = new ArrayList<>();
    private Map<String, String> columnNameTranslations = new HashMap<>();

    public DataSetConfig() {
    }

    public DataSetConfig(String name) {
        this.name = name;
        this.groupingTitle = name;
    }

    public DataSetConfig(DataSetConfig other) {
        this.name = other.name;
        this.groupingTitle = other.groupingTitle;
        this.filteredDataSet = other.filteredDataSet;
        this.excludedColumns = new ArrayList<>(other.excludedColumns);
        this.columnNameTranslations = new HashMap<>(other.columnNameTranslations);
    }

    public String getName() {
        return name;
    }

    public String getGroupingTitle() {
        return groupingTitle;
    }

    public void setGroupingTitle(String groupingTitle) {
        this.groupingTitle = groupingTitle;
    }

    /** The input dataset and the columns the user unchecked; it is also the output dataset. */
    public ColumnFilteredDataSet getFilteredDataSet() {
        return filteredDataSet;
    }

    public void setFilteredDataSet(ColumnFilteredDataSet filteredDataSet) {
        this.filteredDataSet = filteredDataSet;
    }

    /** Columns that get no checkbox and never show in the output. */
    public List<String> getExcludedColumns() {
        return excludedColumns;
    }

    public void setExcludedColumns(List<String> excludedColumns) {
        this.excludedColumns = excludedColumns;
    }

    /** Column name to the text of its checkbox. */
    public Map<String, String> getColumnNameTranslations() {
        return columnNameTranslations;
    }

    public void setColumnNameTranslations(Map<String, String> columnNameTranslations) {
        this.columnNameTranslations = columnNameTranslations;
    }

    @Override
    public String toString() {
        return name;
    }
}
