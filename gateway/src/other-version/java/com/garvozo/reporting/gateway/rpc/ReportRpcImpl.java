/*
 * Serves report RPC requests on the gateway: fetching report data, running a serialized report and
 * schedule right away, and reading a report's last run time. Each working request first tags the
 * current thread as the Reporting system through TPC and clears that tag in a finally block, so
 * the tag does not stay on the thread for later work. Shared state lives in the hook: its status
 * manager tracks execution contexts and last runs, and its gateway context supplies deserializers.
 */
package com.garvozo.reporting.gateway.rpc;

import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.rpc.RpcDelegate;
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
    private final LoggerEx logger;
    private final ReportingGatewayHook hook;

    public ReportRpcImpl(ReportingGatewayHook hook) {
        this.logger = LogUtil.getLogger("reporting");
        this.hook = hook;
    }

    /**
     * Both helpers read from the hook on every call instead of caching the value in a field.
     */
    private ReportStatusManager statusManager() {
        return this.hook.getStatusManager();
    }

    private GatewayContext context() {
        return this.hook.getContext();
    }

    @RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
    public ReportExecutionData getReportData(final String projectName, final String reportPath,
            final ReportDataConfiguration dataConfig, final Map<String, Object> parameters,
            final Map<String, Object> extraConfig, final boolean sampleData) throws Exception {
        final TPC.TPCUnset tpc = TPC.setSystem("Reporting");
        final ReportExecutionContext execContext = this.statusManager().getReportExecutionContext(projectName, reportPath, sampleData);
        try {
            final ReportExecutionData reportData = this.hook.getReportData(projectName, reportPath, dataConfig, parameters, extraConfig, sampleData, execContext);
            // The auditable flag is copied from the result onto the context before the finally
            // block runs, so it is already set when notifyFinished is called.
            execContext.setIsAuditable(reportData.isAuditable());
            return reportData;
        }
        finally {
            // This runs whether data retrieval returns or throws, so the execution context is
            // marked finished on both paths before the TPC tag is cleared.
            execContext.notifyFinished();
            tpc.unset();
        }
    }

    public List<String> execute(final String projectName, final byte[] reportResourceBytes, final byte[] reportScheduleBytes,
            final AbstractReportActionConfig actionConfig, final String reportName, final String reportPath) throws Exception {
        final TPC.TPCUnset tpc = TPC.setSystem("Reporting");
        try {
            // These MDC keys attach the project and report path to log lines from this thread
            // until the finally block removes them.
            MDC.put("project-name", projectName);
            MDC.put("report-path", reportPath);
            XMLDeserializer deserializer = this.context().createDeserializer();
            final ReportResource reportResource = (ReportResource)XMLDeserializer.deserialize(deserializer, reportResourceBytes, this.logger);
            // A fresh deserializer is created for the schedule payload instead of reusing the one
            // from the resource payload.
            deserializer = this.context().createDeserializer();
            final ReportSchedule reportSchedule = (ReportSchedule)XMLDeserializer.deserialize(deserializer, reportScheduleBytes, this.logger);
            final ReportSchedulerTask task = new ReportSchedulerTask(this.context(), projectName, reportResource, reportSchedule, reportName, reportPath);
            this.logger.tracef("About to execute report '%s' in project '%s'", new Object[] { reportName, projectName });
            // The task runs at once with the given action config instead of waiting for its
            // schedule, and the list it returns is passed straight back to the caller.
            return task.runImmediate(actionConfig);
        }
        finally {
            tpc.unset();
            MDC.remove("report-path");
            MDC.remove("project-name");
        }
    }

    /**
     * Unlike the other methods, this sets no TPC tag and returns the status manager's recorded
     * last execution for this project and path.
     */
    public Date getLastRun(final String projectName, final String reportPath) {
        return this.statusManager().getLastExecution(projectName, reportPath);
    }
}
