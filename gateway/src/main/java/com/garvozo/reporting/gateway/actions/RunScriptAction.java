package com.garvozo.reporting.gateway.actions;

import com.garvozo.ignition.common.script.ScriptContext;
import com.garvozo.ignition.common.script.ScriptFunction;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.reporting.common.resource.ReportFormat;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.common.resource.distribution.AbstractReportActionConfig;
import com.garvozo.reporting.common.resource.distribution.RunScriptActionConfig;
import com.garvozo.reporting.gateway.api.ReportExecutionContext;
import com.garvozo.rm.shape.RMDocument;

import java.util.Map;

import org.python.core.Py;
import org.python.core.PyObject;
import org.slf4j.MDC;

/**
 * Hands the rendered report to a script compiled from the action config and runs it in the
 * project's script context.
 */
public class RunScriptAction extends AbstractReportAction
{
    public static final String AUDIT_FAIL_MSG = "Report Script Action logged a failure.";

    public RunScriptAction(GatewayContext context, String projectName, ReportExecutionContext reportContext) {
        super(context, projectName, reportContext);
    }

    /**
     * Executes this report action.
     *
     * @param report         The RMDocument used to generate the source report.
     * @param reportResource Metadata for the source report.
     * @param config         The action config to use for the execution of this action.
     * @param reportPath     The database path for the source report.
     * @param reportName     The name of the source report.
     */
    @SuppressWarnings("WeakerAccess")
    @Override
    public void perform(
        RMDocument report,
        ReportResource reportResource,
        AbstractReportActionConfig config,
        String reportPath,
        String reportName,
        Map<String, Object> parameterData
    ) {
        // try-with-resources removes both MDC keys on every exit, including the early returns
        // below.
        try (MDC.MDCCloseable ignored = MDC.putCloseable("report-path", reportPath);
             MDC.MDCCloseable ignored2 = MDC.putCloseable("project-name", projectName)) {

            // Any other config type does nothing and records no failure.
            if (config instanceof RunScriptActionConfig runScriptConfig) {
                ReportFormat format = runScriptConfig.getFormat();

                reportContext
                    .getLog()
                    .debugf(
                        "Attempting Run Script Action for %s with %s file format.",
                        runScriptConfig.getName(),
                        format
                    );

                ScriptManager scriptManager = context.getProjectManager().getProjectScriptManager(projectName);

                // Without a project script manager the script cannot be compiled, so this counts
                // as an action failure.
                if (scriptManager == null) {
                    reportContext
                        .getLog()
                        .warnf("Unable to find script manager for project %s", projectName);
                    reportContext.addActionFailure(AUDIT_FAIL_MSG);
                    return;
                }


                reportContext
                    .getLog()
                    .tracef("Executing RunScriptReportAction() script: %s.", runScriptConfig.getScriptString());

                ScriptFunction function;

                try {
                    // compileFunction may return null, checked below
                    function = scriptManager.compileFunction(runScriptConfig.getScriptString());
                } catch (Exception e) {
                    reportContext
                        .getLog()
                        .warn("Unable to compile script.", e);
                    reportContext.addActionFailure(AUDIT_FAIL_MSG);
                    return;

                }

                // The report is rendered only after the script compiled, so a compile error costs
                // no rendering work.
                byte[] reportBytes = ReportActionUtils.getBytes(report, runScriptConfig.getFormat());

                // A null function skips the call without recording a failure.
                if (function != null) {
                    // The context is pushed only for the call and popped when the block exits. For
                    // project P and path a/b the description reads "Reporting -
                    // P:a/b.handleFinishedReport".
                    try (ScriptContext.ContextCloseable ignored3 = ScriptContext.push(ctx -> ctx
                        .project(projectName)
                        .description(String.format("Reporting - %s:%s.handleFinishedReport", projectName, reportPath))
                        .tagReferenceLocation(new ReportingTagReferenceLocation(projectName, reportPath, "handleFinishedReport", runScriptConfig.getName()))
                    )) {
                        // The script receives its arguments in this order: name, path, parameter
                        // data, report bytes.
                        function.invoke(
                            Py.java2py(reportName),
                            Py.java2py(reportPath),
                            Py.java2py(parameterData),
                            Py.java2py(reportBytes)
                        );
                    } catch (Exception e) {
                        reportContext
                            .getLog()
                            .warn("RunScript Action failed to invoke function.", e);
                        reportContext.addActionFailure(AUDIT_FAIL_MSG);
                    }

                }
            }
        }
    }


    /**
     * Executes this report action.
     *
     * @param report         The RMDocument used to generate the source report.
     * @param reportResource Metadata for the source report.
     * @param config         The action config to use for the execution of this action.
     * @param reportPath     The database path for the source report.
     * @param reportName     The name of the source report.
     */
    @SuppressWarnings("WeakerAccess")
    @Override
    public void perform(
        RMDocument report,
        ReportResource reportResource,
        AbstractReportActionConfig config,
        String reportPath,
        String reportName,
        Map<String, Object> parameterData,
        Map<String, Object> configData
    ) {
        // The script given as "script" overrides the config's script.
        if (configData != null && configData.get("script") != null && config instanceof RunScriptActionConfig runScriptConfig) {
            runScriptConfig.setScriptString(configData.get("script").toString());
        }
        perform(report, reportResource, config, reportPath, reportName, parameterData);
    }
}
