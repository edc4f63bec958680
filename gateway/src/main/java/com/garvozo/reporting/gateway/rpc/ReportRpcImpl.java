/*
 * Serves the gateway side of the report RPC interface by handing each call to the reporting hook
 * or its status manager. getReportData gathers data inside an execution context that is told the
 * run finished once gathering has begun. execute rebuilds a report resource and schedule from XML
 * bytes and runs them at once as a scheduler task. getLastRun reads the recorded last execution.
 * The data and execute calls tag the thread as "Reporting" system work through TPC and undo that
 * in a finally block.
 */
package com.garvozo.reporting.gateway.rpc;

import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.reporting.common.api.ReportRpc;
import com.garvozo.reporting.common.data.ReportExecutionData;
import com.garvozo.reporting.common.resource.ReportDataConfiguration;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.common.resource.ReportSchedule;
import com.garvozo.reporting.common.resource.distribution.AbstractReportActionConfig;
import com.garvozo.reporting.gateway.ReportStatusManager;
import com.garvozo.reporting.gateway.ReportingGatewayHook;
import com.garvozo.reporting.gateway.api.ReportExecutionContext;
import com.garvozo.reporting.gateway.scheduler.ReportSchedulerTask;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.MDC;

public class ReportRpcImpl implements ReportRpc {

    private final LoggerEx logger = LogUtil.getLogger("reporting");

    private final ReportingGatewayHook hook;

    public ReportRpcImpl(ReportingGatewayHook hook) {
        this.hook = hook;
    }

    /**
     * Fetched from the hook on each call rather than held in a field.
     */
    private ReportStatusManager statusManager() {
        return hook.getStatusManager();
    }

    private GatewayContext context() {
        return hook.getContext();
    }

    public ReportExecutionData getReportData(String projectName,
                                             String reportPath,
                                             ReportDataConfiguration dataConfig,
                                             Map<String, Object> parameters,
                                             Map<String, Object> extraConfig,
                                             boolean sampleData) throws Exception {
        TPC.TPCUnset tpc = TPC.setSystem("Reporting");
        // Obtained before the try so the finally block can always reach it; the sampleData flag is
        // passed through to the status manager.
        ReportExecutionContext execContext = statusManager().getReportExecutionContext(projectName, reportPath, sampleData);
        try {
            ReportExecutionData reportData =
                    hook.getReportData(projectName, reportPath, dataConfig, parameters, extraConfig, sampleData, execContext);
            // A run cancelled during data gathering has no data.
            if (reportData != null) {
                // Set here, before the finally block notifies the context, so auditability is
                // already known when the run is reported as finished.
                execContext.setIsAuditable(reportData.isAuditable());
            }
            return reportData;
        } finally {
            // Runs whether gathering returned data, returned null or threw.
            execContext.notifyFinished();
            tpc.unset();
        }
    }

    @SuppressWarnings("unchecked")
    public List<String> execute(String projectName,
                                byte[] reportResourceBytes,
                                byte[] reportScheduleBytes,
                                AbstractReportActionConfig actionConfig,
                                final String reportName,
                                final String reportPath) throws Exception {
        TPC.TPCUnset tpc = TPC.setSystem("Reporting");
        try {
            // Attaches project and path to every log line written on this thread during execution;
            // the finally block removes both keys so later work on the thread does not inherit
            // them.
            MDC.put("project-name", projectName);
            MDC.put("report-path", reportPath);

            XMLDeserializer deserializer = context().createDeserializer();
            ReportResource reportResource = (ReportResource) XMLDeserializer.deserialize(deserializer, reportResourceBytes, logger);

            // A fresh deserializer is created for the schedule instead of reusing the one that
            // read the resource.
            deserializer = context().createDeserializer();
            ReportSchedule reportSchedule = (ReportSchedule) XMLDeserializer.deserialize(deserializer, reportScheduleBytes, logger);

            ReportSchedulerTask task = new ReportSchedulerTask(
                    context(),
                    projectName,
                    reportResource,
                    reportSchedule,
                    reportName,
                    reportPath);

            logger.tracef("About to execute report '%s' in project '%s'", reportName, projectName);

            // The returned list comes straight from the task's immediate run with the supplied
            // action config.
            return task.runImmediate(actionConfig);
        } finally {
            tpc.unset();
            // MDC keys are removed in the reverse order they were added.
            MDC.remove("report-path");
            MDC.remove("project-name");
        }
    }

    public Date getLastRun(String projectName, String reportPath) {
        return statusManager().getLastExecution(projectName, reportPath);
    }
}
