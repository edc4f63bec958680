/*
 * Presents a row-selected view of another dataset without copying any values. Each column call
 * passes straight through to the input, and each row index is mapped through filteredRows.
 */
package com.garvozo.factorypmi.plugins.reporting.components.rowselector;

import com.garvozo.ignition.common.Dataset;

import java.util.List;

/**
 * A dataset showing some rows of an input dataset: those listed in filteredRows, in that order.
 */
public class RowFilteredDataSet implements Dataset {

    private static final long serialVersionUID = 1L;

    private Dataset input;
    private int[] filteredRows = new int[0];

    public RowFilteredDataSet() {
    }

    public RowFilteredDataSet(Dataset input, int[] filteredRows) {
        this.input = input;
        // The array is kept as given, so later changes to it change the view.
        this.filteredRows = filteredRows;
    }

    public Dataset getInput() {
        return input;
    }

    public int[] getFilteredRows() {
        return filteredRows;
    }

    @Override
    public int getRowCount() {
        // With no input the view is empty, even if row indexes are set.
        return input == null ? 0 : filteredRows.length;
    }

    @Override
    public int getColumnCount() {
        return input == null ? 0 : input.getColumnCount();
    }

    @Override
    public String getColumnName(int col) {
        return input.getColumnName(col);
    }

    @Override
    public List<String> getColumnNames() {
        return input == null ? List.of() : input.getColumnNames();
    }

    @Override
    public Class<?> getColumnType(int col) {
        return input.getColumnType(col);
    }

    @Override
    public List<Class<?>> getColumnTypes() {
        return input == null ? List.of() : input.getColumnTypes();
    }

    @Override
    public int getColumnIndex(String name) {
        return input == null ? -1 : input.getColumnIndex(name);
    }

    @Override
    public Object getValueAt(int row, int col) {
        // Maps the view row to an input row. With filteredRows {4, 1}, view row 0 reads input row
        // 4 and view row 1 reads input row 1.
        return input.getValueAt(filteredRows[row], col);
    }
}
