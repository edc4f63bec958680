/*
 * Registers the report-viewer's component descriptors and model delegate with Perspective when the
 * gateway's Perspective module is loaded or running, and can remove them again. The constructor
 * does the registration straight away, reading component definitions from a JSON resource bundled
 * with the reporting module. Each descriptor that registers without error is kept in a set, so
 * that unregister removes exactly those. Registration and removal both check the Perspective
 * module's state first, and both are skipped with a log message when the module is absent or in
 * any other state.
 */
package com.garvozo.reporting.gateway;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.ModuleState;
import com.garvozo.perspective.common.DefaultPropJsonFileParser;
import com.garvozo.perspective.common.api.ComponentDescriptor;
import com.garvozo.perspective.common.api.ComponentDescriptorImpl;
import com.garvozo.perspective.common.api.ComponentRegistry;
import com.garvozo.perspective.gateway.api.ComponentModelDelegateFactory;
import com.garvozo.perspective.gateway.api.ComponentModelDelegateRegistry;
import com.garvozo.perspective.gateway.api.PerspectiveContext;
import com.garvozo.reporting.common.ReportingModule;
import com.garvozo.reporting.gateway.perspective.ReportViewerModelDelegate;

import java.util.HashSet;
import java.util.Set;

/**
 * Manages registration of the report-viewer component.
 */
class ReportingGwPerspectiveInit {

    private final GatewayContext context;
    /**
     * Holds only descriptors that the registry accepted; unregister removes each one by its id.
     * The initial capacity of 2 is just a sizing hint.
     */
    private final Set<ComponentDescriptor> registeredComponents = new HashSet<>(2);
    private final Set<ComponentModelDelegateFactory> registeredDelegates = new HashSet<>(2);

    private static final LoggerEx log = LoggerEx.newBuilder().build(ReportingGwPerspectiveInit.class);

    ReportingGwPerspectiveInit(GatewayContext context) {
        this.context = context;
        initComponents();
    }

    /**
     * True only when the module manager returns a module for the Perspective id and its state is
     * LOADED or RUNNING; a null module or any other state gives false.
     */
    private boolean perspectiveLoaded() {
        GatewayModule perspectiveModule = context.getModuleManager().getModule("com.garvozo.perspective");
        return perspectiveModule != null &&
                (perspectiveModule.getState().equals(ModuleState.LOADED) ||
                        perspectiveModule.getState().equals(ModuleState.RUNNING));
    }

    private void initComponents() {
        if (perspectiveLoaded()) {
            ComponentRegistry registry = PerspectiveContext.get(context).getComponentRegistry();
            ComponentModelDelegateRegistry delegateRegistry = PerspectiveContext.get(context).getComponentModelDelegateRegistry();

            // The delegate factory is registered before the descriptors are read, so it stays
            // registered even when the JSON resource fails to parse and the method returns early.
            delegateRegistry.register("ia.reporting.report-viewer", ReportViewerModelDelegate::new);

            DefaultPropJsonFileParser.JsonDefParseResult propertyObjects;
            try {
                propertyObjects = new DefaultPropJsonFileParser().parse(
                        ReportingModule.class.getResourceAsStream("/reporting-components.components.json"));
            } catch (Exception e) {
                // On a read or parse failure no component is registered at all, and
                // registeredComponents stays empty.
                log.warn("Unable to read component descriptor: reporting-components.components.json", e);
                return;
            }
            for (var id : propertyObjects.components.keySet()) {
                JsonObject compDef = propertyObjects.components.get(id);
                // A definition with no id string of its own gets its map key as id before the
                // descriptor is built; an existing id is kept as it is.
                if (null == JsonUtilities.readString(compDef, "id", null)) {
                    compDef.addProperty("id", id);
                }
                // The builder ties each descriptor to the reporting module id and carries the
                // parse result's hash.
                ComponentDescriptorImpl.ComponentBuilder builder =
                        ComponentDescriptorImpl.fromJson(compDef, "com.garvozo.reporting",
                                propertyObjects.hash);
                ComponentDescriptor descriptor = builder.build();
                try {
                    // A descriptor is added to the set only after registerComponent returns, so
                    // one that throws is logged and skipped while the loop goes on to the next id.
                    registry.registerComponent(descriptor);
                    registeredComponents.add(descriptor);
                } catch (Exception ex) {
                    log.warnf("Unable to build component descriptor for id=\"%s\"", id, ex);
                }
            }
        } else {
            log.info("Perspective not detected, reporting components will not be registered.");
        }
    }

    void unregister() {
        if (perspectiveLoaded()) {
            ComponentRegistry registry = PerspectiveContext.get(context).getComponentRegistry();
            // Removes by id each descriptor recorded at construction, then removes the delegate
            // under the same key it was registered with.
            registeredComponents.forEach(descriptor -> registry.removeComponent(descriptor.id()));
            ComponentModelDelegateRegistry.get(context).remove("ia.reporting.report-viewer");
        } else {
            log.warn("Perspective module was not found or was not running, " +
                    "could not unregister reporting components.");
        }
    }
}
