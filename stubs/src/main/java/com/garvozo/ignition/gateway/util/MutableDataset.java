// Stand-in for the host platform's MutableDataset: a dataset that rows can be added to.
package com.garvozo.ignition.gateway.util;

import com.garvozo.ignition.common.BasicDataset;

import java.util.Arrays;

public class MutableDataset extends BasicDataset {

    public MutableDataset(String[] names, Class<?>[] types) {
        if (names.length != types.length) {
            throw new IllegalArgumentException("Column names and types differ in count");
        }
        columnNames.addAll(Arrays.asList(names));
        columnTypes.addAll(Arrays.asList(types));
    }

    /** {@code initialCapacity} is only a hint for the expected number of rows. */
    public MutableDataset(String[] names, Class<?>[] types, int initialCapacity) {
        this(names, types);
    }

    public void addRow(Object[] row) {
        appendRow(row);
    }
}
