package com.garvozo.reporting.common.data.query;

import com.garvozo.reporting.common.api.QueryConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * An SQL query with {@code ?} placeholders, bound in order to the values of the parameter expressions.
 * A blank database means the project's default.
 */
public class PrepStmtQueryConfig implements QueryConfig {

    private static final long serialVersionUID = 1L;

    private String database;
    private String query;
    private List<String> expressions = new ArrayList<>();
    private boolean useSampleLimit = true;
    private int sampleLimit = 100;
    private String syntaxClassname;

    public PrepStmtQueryConfig() {
    }

    /** The config a new query starts with: an empty query on the project's default database. */
    public static PrepStmtQueryConfig createDefault() {
        PrepStmtQueryConfig config = new PrepStmtQueryConfig();
        config.setDatabase("");
        config.setQuery("");
        return config;
    }

    /** The class name of the SQL syntax the designer's query builder last used for this query, or null. */
    public String getSyntaxClassname() {
        return syntaxClassname;
    }

    public void setSyntaxClassname(String syntaxClassname) {
        this.syntaxClassname = syntaxClassname;
    }

    @Override
    public String getQueryTypeId() {
        return "com.ia.prepstmt";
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

    public List<String> getExpressions() {
        return expressions;
    }

    public void setExpressions(List<String> expressions) {
        this.expressions = expressions;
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
        return "SQL query " + query;
    }
}
