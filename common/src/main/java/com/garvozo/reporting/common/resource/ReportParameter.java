package com.garvozo.reporting.common.resource;

import java.io.Serializable;

/**
 * A report parameter: its name and the expression that gives its value when the caller supplies none.
 */
public class ReportParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String defaultValue;

    public ReportParameter() {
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
}
