/*
 * Runs one report schedule from data to delivery. It fetches data through ReportingGatewayHook,
 * generates a document from the resource's page template, watermarks every page in trial mode, and
 * hands the document to distribution actions built from each action config's type id. run() is the
 * cron4j entry point and walks every configured distribution. runImmediate runs a single given
 * config on demand and returns the errors collected during the run. Both paths share the
 * reportExecutionContext field, taken from the ReportStatusManager, which carries status,
 * cancellation, logging and notifyFinished.
 */
package com.garvozo.reporting.gateway.scheduler;

import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.reporting.common.ReportingModule;
import com.garvozo.reporting.common.api.ReportRenderContext;
import com.garvozo.reporting.common.data.ReportExecutionData;
import com.garvozo.reporting.common.resource.PageTemplate;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.common.resource.ReportSchedule;
import com.garvozo.reporting.common.resource.ScheduleParameter;
import com.garvozo.reporting.common.resource.distribution.AbstractReportActionConfig;
import com.garvozo.reporting.gateway.ReportExecutionStatus;
import com.garvozo.reporting.gateway.ReportStatusManager;
import com.garvozo.reporting.gateway.ReportingGatewayHook;
import com.garvozo.reporting.gateway.actions.AbstractReportAction;
import com.garvozo.reporting.gateway.actions.EmailAction;
import com.garvozo.reporting.gateway.actions.FtpAction;
import com.garvozo.reporting.gateway.actions.PrintAction;
import com.garvozo.reporting.gateway.actions.RunScriptAction;
import com.garvozo.reporting.gateway.actions.SaveFileReportAction;
import com.garvozo.reporting.gateway.api.ReportExecutionContext;
import com.garvozo.rm.base.ReportMill;
import com.garvozo.rm.shape.RMDocument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.MDC;

/**
 * The actual task that triggers the report pipeline to actually run.
 */
public class ReportSchedulerTask implements Runnable {
    /**
     * Cached context from the status manager. It is null until first requested, and
     * getNewExecutionContext replaces it in run().
     */
    private ReportExecutionContext reportExecutionContext;
    private ReportResource reportResource;
    private String reportName;
    private ReportSchedule reportSchedule;
    private GatewayContext context;
    private String projectName;
    private String reportPath;
    /**
     * Set to true by ReportScheduleRunner for cron-driven tasks; run() copies it into the
     * execution context.
     */
    private boolean isScheduledTask = false;

    public ReportSchedulerTask(GatewayContext context,
                               String projectName,
                               ReportResource reportResource,
                               ReportSchedule reportSchedule,
                               String reportName,
                               String reportPath) {

        this.reportResource = reportResource;
        this.reportName = reportName;
        this.reportSchedule = reportSchedule;
        this.context = context;
        this.projectName = projectName;
        this.reportPath = reportPath;
    }

    /**
     * Maps a distribution type id to a new action bound to the given execution context. Ids match
     * exactly and are case-sensitive. Any other id throws IllegalArgumentException, and a null id
     * throws NullPointerException from the string switch.
     */
    @Nonnull
    public static AbstractReportAction createReportDistributionAction(GatewayContext context,
                                                                      ReportExecutionContext reportExecutionContext,
                                                                      String projectName,
                                                                      String actionId) {
        AbstractReportAction action;
        switch (actionId) {
            case "save": {
                action = new SaveFileReportAction(context, projectName, reportExecutionContext);
                break;
            }
            case "email": {
                action = new EmailAction(context, projectName, reportExecutionContext);
                break;
            }
            case "print": {
                action = new PrintAction(context, projectName, reportExecutionContext);
                break;
            }
            case "ftp": {
                action = new FtpAction(context, projectName, reportExecutionContext);
                break;
            }
            case "script": {
                action = new RunScriptAction(context, projectName, reportExecutionContext);
                break;
            }
            default:
                throw new IllegalArgumentException(String.format("Unknown report distribution action type \"%s\"", actionId));
        }
        return action;
    }

    /**
     * Fetches the context on first use and then returns the same instance for the rest of the
     * task.
     */
    private ReportExecutionContext getExecutionContext() {
        if (reportExecutionContext == null) {
            ReportStatusManager statusManager = ReportingGatewayHook.get(context).getStatusManager();
            reportExecutionContext = statusManager.getReportExecutionContext(projectName, reportPath, false);
        }

        return reportExecutionContext;
    }

    /**
     * Fetches from the status manager on every call and overwrites the cached field, so later
     * getExecutionContext calls return this new instance.
     */
    private ReportExecutionContext getNewExecutionContext() {
        ReportStatusManager statusManager = ReportingGatewayHook.get(context).getStatusManager();
        reportExecutionContext = statusManager.getReportExecutionContext(projectName, reportPath, false);

        return reportExecutionContext;
    }

    /**
     * Builds the parameter map for the data fetch. Only entries whose isUseValue is TRUE are
     * included, each mapped to its evaluated expression. For example, with entries a (flag TRUE)
     * and b (flag FALSE or null), the map holds only a, mapped to a's evaluated value.
     */
    private Map<String, Object> getParameterData(ReportSchedule reportSchedule) {
        Map<String, Object> data = new HashMap<>();
        Map<String, ScheduleParameter> scheduleParameters = reportSchedule.getScheduleParameterMap();
        for (Map.Entry<String, ScheduleParameter> entry : scheduleParameters.entrySet()) {
            String key = entry.getKey();
            ScheduleParameter value = entry.getValue();
            // Boolean.TRUE.equals treats a null flag as false instead of failing on unboxing.
            Boolean useOverride = scheduleParameters.get(key).isUseValue();
            if (Boolean.TRUE.equals(useOverride)) {
                Object parameterValue = evaluateParameter(value.getValue(), key, getExecutionContext());
                data.put(key, parameterValue);
            }
        }
        return data;
    }


    /**
     * Returns the expression's value when evaluation succeeds with good quality. If the expression
     * is blank, the result has non-good quality, or evaluation throws, the raw expression string
     * is returned unchanged and the case is only logged.
     */
    private Object evaluateParameter(String parameterExpression, String key, ReportExecutionContext execContext) {
        LoggerEx log = execContext.getLog();
        MDC.put("project-name", projectName);
        MDC.put("report-path", execContext.getReportPath());
        Object paramValue = parameterExpression;
        if (StringUtils.isNotBlank(parameterExpression)) {
            try {
                QualifiedValue value = execContext.executeExpression(parameterExpression);
                if (value.getQuality().isGood()) {
                    paramValue = value.getValue();
                } else {
                    log.warnf("Expression for parameter \"%s\" returned poor quality: %s",
                            parameterExpression, value);
                }
            } catch (Exception ex) {
                log.warnf("Error parsing default value expression for parameter \"%s\"", parameterExpression, ex);
            }
        } else {
            log.infof("Override for parameter %s was blank in report %s", key, reportPath);
        }
        MDC.remove("project-name");
        MDC.remove("report-path");
        return paramValue;
    }

    public void setIsScheduledTask(boolean isScheduledTask) {
        this.isScheduledTask = isScheduledTask;
    }

    /**
     * Checks run in this order. A missing resource or schedule marks the context as error. The
     * embedded edition and a non-active node return early. A disabled schedule only logs.
     * Otherwise the context is refreshed, data is fetched, the report is generated once, and each
     * distribution runs in config order.
     */
    @Override
    public void run() {
        MDC.put("project-name", projectName);
        MDC.put("report-path", reportPath);

        if (reportResource != null && reportSchedule != null) {
            // Do not run reports in the embedded version
            ReportingGatewayHook hook = ReportingGatewayHook.get(this.context);
            // The edition is compared as the exact string, so any other edition value continues.
            if ("embedded".equals(hook.getLicenseEdition())) {
                ReportingModule.getLogger("ScheduledReport").warn("Reporting Module Embedded Edition cannot run scheduled reports.");
                MDC.remove("report-path");
                MDC.remove("project-name");
                return;
            }

            // don't run on passive nodes
            if (!(this.context.getRedundancyManager().isActive())) {
                ReportingModule.getLogger("ScheduledReport").debug("Skipping report execution on non-active gateway node.");
                MDC.remove("project-name");
                MDC.remove("report-path");
                return;
            }

            // determine if the schedule is enabled
            if (reportSchedule.isEnabled()) {

                // Sets a system thread context named Reporting. The returned handle is unset in
                // the finally block, even when generation throws.
                TPC.TPCUnset tpc = TPC.setSystem("Reporting");
                try {
                    // A fresh context is fetched here, and every later getExecutionContext call in
                    // this run returns this same instance.
                    this.getNewExecutionContext().setIsScheduled(isScheduledTask);
                    PageTemplate template = reportResource.getTemplate();
                    List<AbstractReportActionConfig> distributionConfigs = reportSchedule.getReportActionConfigs();

                    // A missing template or an empty distribution list is only logged at debug;
                    // the status is not set to error.
                    if (template == null || distributionConfigs == null || distributionConfigs.isEmpty()) {
                        if (template == null) {
                            this.getExecutionContext().getLog().debugf("No report template found for report %s.", reportName);
                        } else {
                            this.getExecutionContext().getLog().debugf("No distributions found for report %s.", reportName);
                        }
                    } else {
                        try {
                            // getParameterData is evaluated here, so override expressions run just
                            // before the fetch, against the same context.
                            ReportExecutionData reportData = hook.getReportData(
                                    projectName, reportPath, reportResource.getDataConfig(), getParameterData(reportSchedule), false, this.getExecutionContext());

                            // A null result, or a cancel during the fetch, skips generation and
                            // every distribution.
                            if (reportData != null && !this.getExecutionContext().isCanceled()) {
                                this.getExecutionContext().setExecutionStatus(ReportExecutionStatus.generating_report);
                                // The render context is set before generateReport, so generation
                                // runs with this execution context's script manager available
                                // through ReportRenderContext.
                                ReportRenderContext.set(new ReportRenderContext(this.getExecutionContext().getScriptManager()));
                                RMDocument report = template.getTemplate().generateReport(reportData.getData());

                                // Watermarking happens once before the loop, so every distribution
                                // receives the same document.
                                watermarkIfTrial(report);
                                for (AbstractReportActionConfig config : distributionConfigs) {
                                    // Cancellation is checked before each distribution. Once the
                                    // status is canceling, the remaining configs are only logged,
                                    // not run.
                                    if (this.getExecutionContext().getExecutionStatus() != ReportExecutionStatus.canceling) {
                                        this.getExecutionContext().getLog().tracef("Running distribution %s for report %s", config.getName(), reportName);
                                        reportAction(report, reportResource, config, reportData.getData());
                                    } else {
                                        this.getExecutionContext().getLog().infof("Cancelling distribution %s for report %s", config.getName(), reportName);
                                    }
                                }
                            } else {
                                this.getExecutionContext().getLog().infof("Cancelling data fetch for report %s", reportName);
                            }
                        } catch (Exception e) {
                            // Any exception from the fetch, generation or an action ends the loop
                            // and marks the context as error.
                            this.getExecutionContext().setExecutionStatus(ReportExecutionStatus.error);
                            this.getExecutionContext().getLog().warnf("Unable to create report %s.", reportName, e);
                        }
                    }
                } finally {
                    tpc.unset();
                }
            } else {
                this.getExecutionContext().getLog().debugf("Report %s would have run, but it is disabled.", reportName);
            }
        } else {
            // Without a resource or schedule there is nothing to run, so the context is marked as
            // error.
            this.getExecutionContext().setExecutionStatus(ReportExecutionStatus.error);
            this.getExecutionContext().getLog().warnf("Unable to run scheduled task for report %s.", reportName);
        }

        // always call this.
        this.getExecutionContext().notifyFinished();
        MDC.remove("project-name");
        MDC.remove("report-path");
    }

    /**
     * Runs the given distribution immediately, using the schedule's parameter overrides.
     *
     * @param config report action config
     * @return List -- errors
     */
    public List<String> runImmediate(AbstractReportActionConfig config) {
        // With no schedule, no parameters can be derived. Nothing runs, the execution context is
        // not touched, and an empty error list is returned.
        if (reportSchedule != null) {
            return runImmediate(config, getParameterData(reportSchedule));
        } else {
            return new ArrayList<>(0);
        }
    }

    /**
     * Runs the given distribution immediately with the given parameters.
     *
     * @param config        report action config
     * @param parameterData report parameters
     * @return List -- errors
     */
    public List<String> runImmediate(AbstractReportActionConfig config, Map<String, Object> parameterData) {
        // Unlike run, this path reuses the cached context rather than fetching a new one, and it
        // skips the edition, redundancy and enabled checks.
        MDC.put("project-name", projectName);
        MDC.put("report-path", reportPath);

        if (reportResource != null) {
            PageTemplate template = reportResource.getTemplate();

            // A null template or config skips straight to notifyFinished, so the returned list
            // holds whatever errors the context already had.
            if (template != null && config != null) {
                try {
                    ReportingGatewayHook reportingGatewayHook = ReportingGatewayHook.get(context);
                    ReportExecutionData reportData = reportingGatewayHook.getReportData(projectName, reportPath,
                            reportResource.getDataConfig(),
                            parameterData,
                            false,
                            this.getExecutionContext());
                    if (reportData != null && !this.getExecutionContext().isCanceled()) {
                        this.getExecutionContext().setExecutionStatus(ReportExecutionStatus.generating_report);
                        ReportRenderContext.set(new ReportRenderContext(this.getExecutionContext().getScriptManager()));
                        RMDocument report = template.getTemplate().generateReport(reportData.getData());

                        watermarkIfTrial(report);

                        // Cancellation is checked once, just before the single distribution.
                        if (ReportExecutionStatus.canceling != this.getExecutionContext().getExecutionStatus()) {
                            this.getExecutionContext().getLog().tracef("Running distribution %s for report %s", config.getName(), reportName);
                            reportAction(report, reportResource, config, reportData.getData());
                        } else {
                            this.getExecutionContext().getLog().infof("Cancelling distribution %s for report %s", config.getName(), reportName);
                        }
                    } else {
                        this.getExecutionContext().getLog().infof("Cancelling distribution %s for report %s", config.getName(), reportName);
                    }
                } catch (Exception e) {
                    this.getExecutionContext().setExecutionStatus(ReportExecutionStatus.error);
                    this.getExecutionContext().getLog().warnf("Error in running distribution %s for report %s", config.getName(), reportName, e);
                }
            }
        }

        // always call this.
        this.getExecutionContext().notifyFinished();
        MDC.remove("project-name");
        MDC.remove("report-path");

        // Errors are read after notifyFinished, from the same context's execution data.
        return this.getExecutionContext().getExecutionData().getErrors();
    }

    /**
     * Builds the action for this config's type id, sets the status to distributing, then performs
     * the action. An unknown type id throws out to the caller's catch, which marks the run as
     * error.
     */
    private void reportAction(RMDocument report, ReportResource reportResource, AbstractReportActionConfig config, Map<String, Object> reportData) {
        String key = config.getDistributionTypeId();
        AbstractReportAction distribution = createReportDistributionAction(context, this.getExecutionContext(), projectName, key);
        this.getExecutionContext().setExecutionStatus(ReportExecutionStatus.distributing);
        distribution.perform(report, reportResource, config, reportPath, reportName, reportData);
    }

    /**
     * In trial mode every page is watermarked; for a three-page document, pages 0, 1 and 2 each
     * get one watermark.
     */
    private void watermarkIfTrial(RMDocument report) {
        if (ReportingGatewayHook.get(context).isTrialMode()) {
            int page = 0;
            // The page count is read again on each pass, so pages are counted from the document as
            // it stands.
            while (page < report.getPages().size()) {
                ReportMill.addWatermark(report.getPage(page));
                page += 1;
            }
        }
    }
}
