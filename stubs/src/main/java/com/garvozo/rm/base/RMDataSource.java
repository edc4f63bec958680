// Stand-in for the report engine's data source: the dataset a document is designed against, and its schema.
package com.garvozo.rm.base;

import java.util.Map;

import com.garvozo.snap.data.Schema;

public abstract class RMDataSource {
    private Schema schema;

    protected abstract Map<String, Object> createDataset();

    protected abstract Schema createSchema();

    public Map<String, Object> getDataset() {
        return createDataset();
    }

    public Schema getSchema() {
        if (schema == null) {
            schema = createSchema();
        }
        return schema;
    }
}
