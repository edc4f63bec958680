package com.garvozo.reporting.gateway;

import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.gateway.api.ReportExecutionContext;
import com.garvozo.rm.shape.RMDocument;

/**
 * Turns a generated report document into the result of a report execution, e.g. the bytes of one
 * output format.
 */
@FunctionalInterface
public interface ReportProcessor<T> {

    T processReport(RMDocument report, ReportResource resource, ReportExecutionContext context) throws Exception;
}
