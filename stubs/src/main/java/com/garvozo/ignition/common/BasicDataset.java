// Stand-in for the host platform's BasicDataset: a Dataset held in memory, row by row.
package com.garvozo.ignition.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BasicDataset implements Dataset {

    protected final List<String> columnNames = new ArrayList<>();
    protected final List<Class<?>> columnTypes = new ArrayList<>();
    protected final List<Object[]> rows = new ArrayList<>();

    /** An empty dataset: no columns, no rows. */
    public BasicDataset() {
    }

    /** {@code data} is column-major: {@code data[col][row]}. */
    public BasicDataset(List<String> names, List<Class<?>> types, Object[][] data) {
        if (names.size() != types.size() || data.length != names.size()) {
            throw new IllegalArgumentException("Column names, types and data differ in count");
        }
        columnNames.addAll(names);
        columnTypes.addAll(types);
        int rowCount = data.length == 0 ? 0 : data[0].length;
        for (int r = 0; r < rowCount; r++) {
            Object[] row = new Object[data.length];
            for (int c = 0; c < data.length; c++) {
                row[c] = data[c][r];
            }
            rows.add(row);
        }
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.size();
    }

    @Override
    public String getColumnName(int col) {
        return columnNames.get(col);
    }

    @Override
    public List<String> getColumnNames() {
        return Collections.unmodifiableList(columnNames);
    }

    @Override
    public Class<?> getColumnType(int col) {
        return columnTypes.get(col);
    }

    @Override
    public List<Class<?>> getColumnTypes() {
        return Collections.unmodifiableList(columnTypes);
    }

    @Override
    public int getColumnIndex(String name) {
        int index = columnNames.indexOf(name);
        for (int c = 0; index < 0 && c < columnNames.size(); c++) {
            if (columnNames.get(c).equalsIgnoreCase(name)) {
                index = c;
            }
        }
        return index;
    }

    @Override
    public Object getValueAt(int row, int col) {
        return rows.get(row)[col];
    }

    /** Appends a row; it must have one value per column. */
    protected void appendRow(Object[] row) {
        if (row.length != columnNames.size()) {
            throw new IllegalArgumentException("Row has " + row.length + " values, dataset has "
                + columnNames.size() + " columns");
        }
        rows.add(row.clone());
    }

    @Override
    public String toString() {
        return "Dataset [" + getRowCount() + "R x " + getColumnCount() + "C]";
    }
}
