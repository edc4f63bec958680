/*
 * Holds a report's parameters and its data sources as two mutable lists, both started empty so
 * callers can add to them without a null check. The getters hand out the live lists, so edits
 * through them change this configuration, while the setters replace a list outright.
 */
package com.garvozo.reporting.common.resource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A report's parameters and its data sources, the latter in the order they run.
 */
public class ReportDataConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<ReportParameter> parameters = new ArrayList<>();
    private List<DataSourceConfig> datasources = new ArrayList<>();

    public ReportDataConfiguration() {
    }

    public List<ReportParameter> getParameters() {
        return parameters;
    }

    public void setParameters(List<ReportParameter> parameters) {
        this.parameters = parameters;
    }

    public List<DataSourceConfig> getDatasources() {
        return datasources;
    }

    public void setDatasources(List<DataSourceConfig> datasources) {
        this.datasources = datasources;
    }

    /** The names of the parameters, in order. */
    public List<String> getParameterNames() {
        // Builds a new list on each call from every parameter's name, so parameters A then B give
        // [A, B] and no parameters give an empty list.
        List<String> names = new ArrayList<>();
        for (ReportParameter parameter : parameters) {
            names.add(parameter.getName());
        }
        return names;
    }
}
