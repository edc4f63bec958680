// Stand-in for the host platform's NamedQuery: a project's stored SQL query with its settings.
// SQL parameters are written :name and bound by name from the caller's parameter map.
package com.garvozo.ignition.common.db.namedquery;

import com.garvozo.ignition.common.resourcecollection.ResourceType;

import java.io.Serializable;

public class NamedQuery implements Serializable {

    /** Named queries live in {@code <project>/ignition/named-query/<path>/}. */
    public static final ResourceType RESOURCE_TYPE = new ResourceType("ignition", "named-query");

    /** What running the query returns. */
    public enum Type {
        /** A dataset of the selected rows. */
        Query,
        /** The first column of the first row, or null. */
        Scalar,
        /** The number of rows changed. */
        UpdateQuery
    }

    private String query = "";
    private Type type = Type.Query;
    private String database = "";
    private boolean cachingEnabled;
    private boolean useMaxReturnSize;
    private int maxReturnSize;

    public NamedQuery() {
    }

    public NamedQuery(NamedQuery other) {
        query = other.query;
        type = other.type;
        database = other.database;
        cachingEnabled = other.cachingEnabled;
        useMaxReturnSize = other.useMaxReturnSize;
        maxReturnSize = other.maxReturnSize;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    /** The database connection name; blank means the project's default database. */
    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public boolean isCachingEnabled() {
        return cachingEnabled;
    }

    public void setCachingEnabled(boolean cachingEnabled) {
        this.cachingEnabled = cachingEnabled;
    }

    public boolean isUseMaxReturnSize() {
        return useMaxReturnSize;
    }

    public void setUseMaxReturnSize(boolean useMaxReturnSize) {
        this.useMaxReturnSize = useMaxReturnSize;
    }

    public int getMaxReturnSize() {
        return maxReturnSize;
    }

    public void setMaxReturnSize(int maxReturnSize) {
        this.maxReturnSize = maxReturnSize;
    }
}
