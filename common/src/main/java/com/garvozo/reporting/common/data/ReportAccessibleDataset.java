/*
 * Wraps a Dataset as a read-only list of row maps for the report engine; each get call builds a
 * fresh map, so edits to it never reach the dataset. A null dataset reads as an empty list.
 */
package com.garvozo.reporting.common.data;

import com.garvozo.ignition.common.Dataset;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A dataset as the report engine reads it: a list with one map per row, from column name to value.
 */
public class ReportAccessibleDataset extends AbstractList<Map<String, Object>> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Dataset dataset;

    public ReportAccessibleDataset(Dataset dataset) {
        this.dataset = dataset;
    }

    public Dataset getUnderlyingDataset() {
        return dataset;
    }

    @Override
    public Map<String, Object> get(int row) {
        if (row < 0 || row >= size()) {
            throw new IndexOutOfBoundsException("Row " + row + " of " + size());
        }
        Map<String, Object> values = new LinkedHashMap<>();
        // LinkedHashMap keeps the dataset's column order; if two columns share a name, the later
        // column's value wins.
        for (int col = 0; col < dataset.getColumnCount(); col++) {
            values.put(dataset.getColumnName(col), dataset.getValueAt(row, col));
        }
        return values;
    }

    @Override
    public int size() {
        return dataset == null ? 0 : dataset.getRowCount();
    }
}
