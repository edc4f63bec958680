// Stand-in for the host platform's DatasetBuilder: collects column names, types and rows, then
// builds a BasicDataset. Subclasses may read the protected fields and override build().
package com.garvozo.ignition.common.util;

import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DatasetBuilder {

    protected List<String> names = new ArrayList<>();
    protected List<Class<?>> types = new ArrayList<>();
    /** One list of values per row. */
    protected List<List<Object>> rows = new ArrayList<>();

    public DatasetBuilder() {
    }

    public static DatasetBuilder newBuilder() {
        return new DatasetBuilder();
    }

    public DatasetBuilder colNames(String... colNames) {
        names = new ArrayList<>(Arrays.asList(colNames));
        return this;
    }

    public DatasetBuilder colTypes(Class<?>... colTypes) {
        types = new ArrayList<>(Arrays.asList(colTypes));
        return this;
    }

    public DatasetBuilder addRow(Object... values) {
        rows.add(new ArrayList<>(Arrays.asList(values)));
        return this;
    }

    /** Throws IllegalStateException unless names, types and every row agree in length. */
    protected void checkConfig() {
        if (names.size() != types.size()) {
            throw new IllegalStateException("Dataset has " + names.size() + " column names but " + types.size()
                + " column types");
        }
        for (int r = 0; r < rows.size(); r++) {
            if (rows.get(r).size() != names.size()) {
                throw new IllegalStateException("Row " + r + " has " + rows.get(r).size() + " values, expected "
                    + names.size());
            }
        }
    }

    public Dataset build() {
        checkConfig();
        Object[][] data = new Object[names.size()][rows.size()];
        for (int r = 0; r < rows.size(); r++) {
            for (int c = 0; c < names.size(); c++) {
                data[c][r] = rows.get(r).get(c);
            }
        }
        return new BasicDataset(names, types, data);
    }
}
