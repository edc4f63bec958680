/*
 * Forwards each RPC scripting call, with its arguments unchanged, to one GatewayScriptingFunctions
 * instance built from the hook's gateway context. The class keeps no other state, so results and
 * exceptions come straight from that delegate.
 */
package com.garvozo.reporting.gateway.rpc;

import com.garvozo.ignition.gateway.rpc.RpcDelegate;
import com.garvozo.reporting.common.scripting.ReportScriptingFunctions;
import com.garvozo.reporting.gateway.ReportingGatewayHook;
import com.garvozo.reporting.gateway.scripting.GatewayScriptingFunctions;

import java.util.List;

import org.python.core.PyDictionary;

public class ReportScriptingFunctionsImpl implements ReportScriptingFunctions {
    /**
     * Built once in the constructor and shared by all three methods; the hook itself is not kept
     * after construction.
     */
    private final GatewayScriptingFunctions scriptingFunctions;

    public ReportScriptingFunctionsImpl(final ReportingGatewayHook hook) {
        this.scriptingFunctions = new GatewayScriptingFunctions(hook.getContext());
    }

    @RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
    public byte[] executeReport(final String path, final String fileType, final PyDictionary arguments, final String project) throws Exception {
        // The returned bytes are the delegate's rendered report; path, fileType and project are
        // not checked here.
        return this.scriptingFunctions.executeReport(path, fileType, arguments, project);
    }

    @RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
    public void executeAndDistribute(final String path, final PyDictionary parameters, final String projectName, final String action, final PyDictionary actionSettings) throws Exception {
        this.scriptingFunctions.executeAndDistribute(path, parameters, projectName, action, actionSettings);
    }

    @RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
    public List<ReportScriptingFunctions.ReportNameInfo> getReportNames(final String projectName) throws Exception {
        return this.scriptingFunctions.getReportNames(projectName);
    }
}
