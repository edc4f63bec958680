/*
 * Holds the settings for running a project named query as one query of a report's data source: the
 * query path, its arguments by name, and an on-by-default cap of 100 rows. Its type id is the key
 * under which QueryReportDataObject finds this class when reading the JSON form.
 */
package com.garvozo.reporting.common.data;

import com.garvozo.reporting.common.api.QueryConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * A named query of the project, run with arguments (String values are expressions).
 */
public class NamedQueryConfig implements QueryConfig {

    private static final long serialVersionUID = 1L;

    private String path;
    private Map<String, Object> arguments = new HashMap<>();
    private boolean useSampleLimit = true;
    private int sampleLimit = 100;

    public NamedQueryConfig() {
    }

    @Override
    public String getQueryTypeId() {
        // Constant id that QueryReportDataObject.fromJson looks up to pick this class, so changing
        // it breaks reading any stored JSON that names it.
        return "com.ia.reporting.named-query-type";
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Map<String, Object> getArguments() {
        return arguments;
    }

    public void setArguments(Map<String, Object> arguments) {
        this.arguments = arguments;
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
        return "Named query " + path;
    }
}
