/*
 * Hands the rendered report to a project script. The script text from a RunScriptActionConfig is
 * compiled with the project's ScriptManager, then invoked with the report name, report path,
 * parameter map and the report bytes in the configured format. Failures to find the manager,
 * compile or invoke are logged and recorded through addActionFailure instead of propagating. The
 * seven-argument perform drops configData and delegates.
 */
package com.garvozo.reporting.gateway.actions;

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

public class RunScriptAction extends AbstractReportAction {

    public static final String AUDIT_FAIL_MSG = "Report Script Action logged a failure.";

    public RunScriptAction(GatewayContext context, String projectName, ReportExecutionContext reportContext) {
        super(context, projectName, reportContext);
    }


    @Override
    public void perform(RMDocument report, ReportResource reportResource, AbstractReportActionConfig config,
                        String reportPath, String reportName, Map<String, Object> parameterData) {
        MDC.put("report-path", reportPath);
        MDC.put("project-name", projectName);

        if (config instanceof RunScriptActionConfig) {
            RunScriptActionConfig runScriptConfig = (RunScriptActionConfig) config;
            ReportFormat format = runScriptConfig.getFormat();

            reportContext.getLog().debugf("Attempting Run Script Action for %s with %s file format.",
                    runScriptConfig.getName(), format);

            // A project without a script manager ends the action before any script is compiled or
            // any report bytes are rendered.
            ScriptManager scriptManager = context.getProjectManager().getProjectScriptManager(projectName);
            if (scriptManager == null) {
                reportContext.getLog().warnf("Unable to find script manager for project %s", projectName);
                reportContext.addActionFailure(AUDIT_FAIL_MSG);
                MDC.remove("report-path");
                MDC.remove("project-name");
                return;
            }

            reportContext.getLog().tracef("Executing RunScriptReportAction() script: %s.",
                    runScriptConfig.getScriptString());

            ScriptFunction function = null;
            try {
                // Any exception while compiling ends the action, so the report is only rendered
                // once a function exists.
                function = scriptManager.compileFunction(runScriptConfig.getScriptString());
            } catch (Exception e) {
                reportContext.getLog().warn("Unable to compile script.", e);
                reportContext.addActionFailure(AUDIT_FAIL_MSG);
                MDC.remove("report-path");
                MDC.remove("project-name");
                return;
            }

            // Rendered with ReportActionUtils.getBytes. For a format that method does not handle,
            // this is null, and the invoke below still runs with it.
            byte[] reportBytes = ReportActionUtils.getBytes(report, runScriptConfig.getFormat());

            try {
                if (function != null) {
                    // The arguments are positional: report name, report path, parameter map, then
                    // report bytes, each converted with Py.java2py. The compiled function receives
                    // them in that order.
                    function.invoke(new PyObject[]{Py.java2py(reportName),
                            Py.java2py(reportPath), Py.java2py(parameterData), Py.java2py(reportBytes)});
                }
            } catch (Exception e) {
                // An error raised while the script runs is caught here as well, so a failing
                // script is logged and recorded as an action failure instead of being thrown to
                // the caller.
                reportContext.getLog().warn("RunScript Action failed to invoke function.", e);
                reportContext.addActionFailure(AUDIT_FAIL_MSG);
            }

            MDC.remove("report-path");
            MDC.remove("project-name");
        }
    }

    /**
     * Every configData entry is dropped, and the config object reaches the six-argument perform
     * unchanged.
     */
    @Override
    public void perform(RMDocument report, ReportResource reportResource, AbstractReportActionConfig config,
                        String reportPath, String reportName, Map<String, Object> parameterData,
                        Map<String, Object> configData) {

        //we have no named config values, we are going to execute the default perform
        perform(report, reportResource, config, reportPath, reportName, parameterData);
    }
}
