package com.garvozo.reporting.common.api;

import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;
import com.garvozo.reporting.common.data.ReportExecutionData;
import com.garvozo.reporting.common.resource.ReportDataConfiguration;
import com.garvozo.reporting.common.resource.distribution.AbstractReportActionConfig;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The calls the designer makes to the gateway.
 */
public interface ReportRpc {

    ProtoRpcSerializer SERIALIZER = ProtoRpcSerializer.DEFAULT_INSTANCE;

    /** Gathers a report's data; extraConfig carries designer-side objects such as unsaved named queries by path. */
    ReportExecutionData getReportData(String projectName, String reportPath, ReportDataConfiguration dataConfig,
                                      Map<String, Object> parameters, Map<String, Object> extraConfig,
                                      boolean sampleData) throws Exception;

    /**
     * Runs one action of a schedule now, from the serialized report resource and schedule; returns the errors of
     * the run.
     */
    List<String> execute(String projectName, byte[] reportResourceBytes, byte[] reportScheduleBytes,
                         AbstractReportActionConfig actionConfig, String reportName, String reportPath)
            throws Exception;

    /** When the report last finished running, or null. */
    Date getLastRun(String projectName, String reportPath);
}
