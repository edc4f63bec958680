package com.garvozo.reporting.common.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The data of one report run: the live map that parameters, data sources and scripts fill and that the report is
 * generated from, and the errors recorded during the run.
 */
public class ReportExecutionData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> data = new LinkedHashMap<>();
    private final List<String> errors = new ArrayList<>();
    private boolean auditable = true;

    public ReportExecutionData() {
    }

    /** The data map itself (not a copy). */
    public Map<String, Object> getData() {
        return data;
    }

    public void put(String key, Object value) {
        data.put(key, value);
    }

    public void putAll(Map<String, Object> values) {
        data.putAll(values);
    }

    public void addError(String error) {
        errors.add(error);
    }

    public List<String> getErrors() {
        return errors;
    }

    /** Whether the run is written to the audit log; true unless turned off. */
    public boolean isAuditable() {
        return auditable;
    }
}
