package com.garvozo.reporting.common.data.query;

import com.garvozo.reporting.common.api.QueryConfig;

/**
 * An SQL query whose {@code {...}} references are filled in as text before it runs. A blank database means the
 * project's default.
 */
public class SimpleSqlQueryConfig implements QueryConfig {

    private static final long serialVersionUID = 1L;

    private String database;
    private String query;
    private boolean useSampleLimit = true;
    private int sampleLimit = 100;

    public SimpleSqlQueryConfig() {
    }

    /** The config a new query starts with: an empty query on the project's default database. */
    public static SimpleSqlQueryConfig createDefault() {
        SimpleSqlQueryConfig config = new SimpleSqlQueryConfig();
        config.setDatabase("");
        config.setQuery("");
        return config;
    }

    @Override
    public String getQueryTypeId() {
        return "com.ia.simple-query";
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public boolean isUseSampleLimit() {
        return useSampleLimit;
    }

    public void setUseSampleLimit(boolean useSampleLimit) {
        this.useSampleLimit = useSampleLimit;
    }

    public int getSampleLimit() {
        return sampleLimit;
    }

    public void setSampleLimit(int sampleLimit) {
        this.sampleLimit = sampleLimit;
    }

    @Override
    public String toString() {
        return "Basic SQL query " + query;
    }
}
