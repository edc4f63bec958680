// Stand-in for the host platform's Dataset: a table of rows with named, typed columns.
package com.garvozo.ignition.common;

import java.io.Serializable;
import java.util.List;

public interface Dataset extends Serializable {

    int getRowCount();

    int getColumnCount();

    String getColumnName(int col);

    List<String> getColumnNames();

    Class<?> getColumnType(int col);

    List<Class<?>> getColumnTypes();

    /** The index of the named column (exact name first, then ignoring case), or -1. */
    int getColumnIndex(String name);

    Object getValueAt(int row, int col);

    default Object getValueAt(int row, String colName) {
        int col = getColumnIndex(colName);
        if (col < 0) {
            throw new IllegalArgumentException("No column named \"" + colName + "\"");
        }
        return getValueAt(row, col);
    }
}
