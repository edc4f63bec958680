// Stand-in for the query builder com.adbs.ast: a table of the database and its columns.
package com.adbs.ast;

import java.util.ArrayList;

public class MetadataTable {
    private final String schema;
    private final String name;
    private final FieldList fields = new FieldList();

    MetadataTable(String schema, String name) {
        this.schema = schema;
        this.name = name;
    }

    public String getSchema() {
        return schema;
    }

    public String getName() {
        return name;
    }

    public FieldList getFields() {
        return fields;
    }

    /** Changes of a table are shown when its container's update ends; nothing to do here. */
    public void beginUpdate() {
    }

    public void endUpdate() {
    }

    @Override
    public String toString() {
        return schema == null ? name : schema + "." + name;
    }

    /** The columns of the table, in the order added. */
    public class FieldList extends ArrayList<MetadataField> {
        public MetadataField addField(String name) {
            MetadataField field = new MetadataField(MetadataTable.this, name);
            add(field);
            return field;
        }
    }
}
