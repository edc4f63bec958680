package com.garvozo.reporting.gateway.api;

import java.io.Serializable;
import java.util.Map;

/**
 * The ReportDataSource interface provides a mechanism for service providers to
 * run arbitrary code to fill a report execution data with data.
 */
public interface ReportDataSource {

    /**
     * The data source id is used to associate a report data source
     * configuration with a report data source implementation.
     * 
     * @return the id of the data source instance
     */
    String getId();

    /**
     * The gatherData lifecycle method allows data sources to populate the
     * report data with data.
     * 
     * @param context
     *            the report execution context
     * @param sourceConfig
     *            configuration for the report data source
     * @param params
     *            parameter bindings
     * @throws Exception
     *             any exception causes the report execution to error
     */
    void gatherData(ReportExecutionContext context, Serializable sourceConfig, Map<String, Object> params)
            throws Exception;
}
