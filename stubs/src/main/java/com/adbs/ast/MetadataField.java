// Stand-in for the query builder com.adbs.ast: a column of a table of the database.
package com.adbs.ast;

public class MetadataField {
    private final MetadataTable table;
    private final String name;
    private Object fieldType;
    private boolean primaryKey;

    MetadataField(MetadataTable table, String name) {
        this.table = table;
        this.name = name;
    }

    public MetadataTable getTable() {
        return table;
    }

    public String getName() {
        return name;
    }

    /** The column's data type as the metadata source gives it (e.g. a java.sql.Types code or a type name). */
    public void setFieldType(Object fieldType) {
        this.fieldType = fieldType;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    /** Changes of a column are shown when its container's update ends; nothing to do here. */
    public void beginUpdate() {
    }

    public void endUpdate() {
    }

    @Override
    public String toString() {
        return name + (fieldType == null ? "" : " : " + fieldType) + (primaryKey ? " (PK)" : "");
    }
}
