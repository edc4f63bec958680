// Stand-in for the host platform's BasicStreamingDataset: a dataset filled either from a JDBC
// ResultSet (copied at once, so the statement may be closed right after) or by a producer such as
// the tag history manager, which may also record an error.
package com.garvozo.ignition.gateway.datasource;

import com.garvozo.ignition.common.BasicDataset;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;

public class BasicStreamingDataset extends BasicDataset {

    private Throwable error;

    public BasicStreamingDataset() {
    }

    /** Copies every row of {@code rs} and closes it. */
    public BasicStreamingDataset(ResultSet rs) throws SQLException {
        try (rs) {
            ResultSetMetaData meta = rs.getMetaData();
            int count = meta.getColumnCount();
            for (int c = 1; c <= count; c++) {
                columnNames.add(meta.getColumnLabel(c));
                columnTypes.add(classNamed(meta.getColumnClassName(c)));
            }
            while (rs.next()) {
                Object[] row = new Object[count];
                for (int c = 1; c <= count; c++) {
                    row[c - 1] = rs.getObject(c);
                }
                rows.add(row);
            }
        }
    }

    private static Class<?> classNamed(String className) {
        try {
            return className == null ? Object.class : Class.forName(className);
        } catch (ClassNotFoundException e) {
            return Object.class;
        }
    }

    /** Sets the columns; only before any row was added. */
    public void setColumns(List<String> names, List<Class<?>> types) {
        if (!rows.isEmpty() || names.size() != types.size()) {
            throw new IllegalStateException("Columns must be set once, before the rows, with a type per name");
        }
        columnNames.clear();
        columnNames.addAll(names);
        columnTypes.clear();
        columnTypes.addAll(types);
    }

    public void addRow(Object[] row) {
        appendRow(row);
    }

    public Throwable getError() {
        return error;
    }

    public void setError(Throwable error) {
        this.error = error;
    }
}
