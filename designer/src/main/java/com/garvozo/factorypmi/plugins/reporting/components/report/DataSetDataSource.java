package com.garvozo.factorypmi.plugins.reporting.components.report;

import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.reporting.common.data.ReportAccessibleDataset;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The data of a legacy report panel for the legacy report engine: a map from each dynamic property's name to its
 * value, where a dataset value is given as a {@link DataSetList} (one map per row) so that tables repeat over it.
 */
public class DataSetDataSource extends AbstractMap<String, Object> {

    private final Map<String, DynamicPropertyDescriptor> properties;

    public DataSetDataSource(Map<String, DynamicPropertyDescriptor> properties) {
        this.properties = properties;
    }

    /** Property name to value, datasets as {@link DataSetList}s. */
    public Map<String, Object> getDataset() {
        Map<String, Object> values = new LinkedHashMap<>();
        properties.forEach((name, property) -> {
            Object value = property.getValue();
            values.put(name, value instanceof Dataset dataset ? new DataSetList(dataset) : value);
        });
        return values;
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        return getDataset().entrySet();
    }

    /** The rows of a dataset, each a map of column name to value, as the report engine reads them. */
    public static class DataSetList extends ReportAccessibleDataset {

        public DataSetList(Dataset dataset) {
            super(dataset);
        }

        public Dataset getDataset() {
            return getUnderlyingDataset();
        }
    }
}
