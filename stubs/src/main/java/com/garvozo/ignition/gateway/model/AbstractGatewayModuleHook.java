// Stand-in for the host platform's base class of a module's gateway hook: the host calls
// setup, startup and shutdown, mounts the module's routes and resources, and hands it every
// script manager and licence change. Optional parts default to "none".
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.rpc.GatewayRpcImplementation;
import com.garvozo.ignition.gateway.web.pages.status.overviewmeta.OverviewContributor;

import jakarta.servlet.http.HttpServletResponse;

import java.net.URLConnection;
import java.util.Optional;

public abstract class AbstractGatewayModuleHook {

    public abstract void setup(GatewayContext context);

    public abstract void startup(LicenseState licenseState);

    public abstract void shutdown();

    public boolean isMakerEditionCompatible() {
        return false;
    }

    public void notifyLicenseStateChanged(LicenseState licenseState) {
    }

    public void initializeScriptManager(ScriptManager manager) {
    }

    /** Routes of the module, served under its mount alias. */
    public void mountRouteHandlers(RouteGroup routes) {
    }

    /** Entries of the module on the gateway's status overview (served at /data/overview). */
    public Optional<OverviewContributor> getStatusOverviewContributor() {
        return Optional.empty();
    }

    public Optional<String> getMountPathAlias() {
        return Optional.empty();
    }

    /** Classpath folder whose files are served under /res/<alias>/. */
    public Optional<String> getMountedResourceFolder() {
        return Optional.empty();
    }

    /** Called before a mounted resource is sent; sets its content type from the file name. */
    public void onMountedResourceRequest(String resourcePath, HttpServletResponse response) {
        String type = URLConnection.guessContentTypeFromName(resourcePath);
        if (type != null) {
            response.setContentType(type);
        }
    }

    public Optional<GatewayRpcImplementation> getRpcImplementation() {
        return Optional.empty();
    }
}
