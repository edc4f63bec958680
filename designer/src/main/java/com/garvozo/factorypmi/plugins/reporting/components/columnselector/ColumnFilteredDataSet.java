/*
 * Shows an input dataset without the columns whose names are in a set, and passes its rows through
 * unchanged. Every column call maps a visible index to an input index through shown, which scans
 * the input's columns again each time, so results follow the current input and set.
 */
package com.garvozo.factorypmi.plugins.reporting.components.columnselector;

import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A dataset showing the columns of an input dataset except those in filteredColumns (the columns a user unchecked).
 */
public class ColumnFilteredDataSet implements Dataset {

    private static final long serialVersionUID = 1L;

    /**
     * The no-argument instance starts empty and reports zero rows and zero columns.
     */
    private Dataset input = new BasicDataset();
    private Set<String> filteredColumns = new HashSet<>();

    public ColumnFilteredDataSet() {
    }

    public ColumnFilteredDataSet(Dataset input, Set<String> filteredColumns) {
        this.input = input == null ? new BasicDataset() : input;
        // Keeps a copy of the set, so the caller's set stays separate; a null set throws
        // NullPointerException.
        this.filteredColumns = new HashSet<>(filteredColumns);
    }

    /** The input dataset; an empty one until a dataset comes in. */
    public Dataset getInput() {
        return input;
    }

    /** The names of the columns left out. */
    public Set<String> getFilteredColumns() {
        // Returns the live set, so changes to it alter the shown columns on the next call.
        return filteredColumns;
    }

    /** The indexes in the input of the columns shown. */
    private List<Integer> shown() {
        List<Integer> columns = new ArrayList<>();
        for (int col = 0; col < input.getColumnCount(); col++) {
            // Names in the set that the input lacks are ignored. Example: input A, B, C with B
            // filtered gives [0, 2], so column 1 here is C.
            if (!filteredColumns.contains(input.getColumnName(col))) {
                columns.add(col);
            }
        }
        return columns;
    }

    @Override
    public int getRowCount() {
        return input.getRowCount();
    }

    @Override
    public int getColumnCount() {
        return shown().size();
    }

    @Override
    public String getColumnName(int col) {
        // An index beyond the shown columns throws IndexOutOfBoundsException from the list.
        return input.getColumnName(shown().get(col));
    }

    @Override
    public List<String> getColumnNames() {
        return shown().stream().map(input::getColumnName).toList();
    }

    @Override
    public Class<?> getColumnType(int col) {
        return input.getColumnType(shown().get(col));
    }

    @Override
    public List<Class<?>> getColumnTypes() {
        List<Class<?>> types = new ArrayList<>();
        for (int col : shown()) {
            types.add(input.getColumnType(col));
        }
        return types;
    }

    @Override
    public int getColumnIndex(String name) {
        // Returns -1 for a name that is absent or filtered out.
        return getColumnNames().indexOf(name);
    }

    @Override
    public Object getValueAt(int row, int col) {
        return input.getValueAt(row, shown().get(col));
    }
}
