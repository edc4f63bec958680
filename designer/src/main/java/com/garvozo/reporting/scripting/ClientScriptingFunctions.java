/*
 * Serves report scripting calls in the designer by handing each one to a gateway RPC proxy built
 * once in the constructor, after project() has swapped a null or blank project name for the
 * designer's open project.
 */
package com.garvozo.reporting.scripting;

import com.garvozo.ignition.client.gateway_interface.GatewayConnection;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.reporting.common.scripting.ReportScriptingFunctions;

import org.python.core.PyDictionary;

import java.util.List;

/**
 * {@code system.report} in the designer: every call runs on the gateway through RPC. A call without a project
 * uses the project open in the designer.
 */
public class ClientScriptingFunctions implements ReportScriptingFunctions {

    private final DesignerContext context;
    private final ReportScriptingFunctions rpc;

    public ClientScriptingFunctions(DesignerContext context) {
        this.context = context;
        // Built once and shared by every call below, using the interface's serializer and the
        // module id.
        this.rpc = GatewayConnection.getRpcInterface(ReportScriptingFunctions.SERIALIZER, "com.garvozo.reporting",
            ReportScriptingFunctions.class);
    }

    @Override
    public byte[] executeReport(String path, String fileType, PyDictionary parameters, String project)
            throws Exception {
        return rpc.executeReport(path, fileType, parameters, project(project));
    }

    @Override
    public void executeAndDistribute(String path, PyDictionary parameters, String project, String action,
                                     PyDictionary actionSettings) throws Exception {
        rpc.executeAndDistribute(path, parameters, project(project), action, actionSettings);
    }

    @Override
    public List<ReportNameInfo> getReportNames(String project) throws Exception {
        return rpc.getReportNames(project(project));
    }

    private String project(String project) {
        // The project is read at call time, so a blank or whitespace-only name such as "  "
        // resolves to whichever project is open then.
        return project == null || project.isBlank() ? context.getProject().getName() : project;
    }
}
