package com.garvozo.reporting.common.resource;

import java.io.Serializable;

/**
 * A report parameter: its name and the expression that gives its value when the caller supplies none.
 */
public class ReportParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String defaultValue;
    private Class<?> type = String.class;

    public ReportParameter() {
    }

    public ReportParameter(String name, Class<?> type) {
        this.name = name;
        this.type = type;
    }

    public ReportParameter(ReportParameter other) {
        this.name = other.name;
        this.type = other.type;
        this.defaultValue = other.defaultValue;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The default value's expression source. */
    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** The value's type, e.g. String, Long, Date or Dataset. */
    public Class<?> getType() {
        return type;
    }

    public void setType(Class<?> type) {
        this.type = type;
    }
}
