// Stand-in for the host platform's module manager: the installed modules by id.
package com.garvozo.ignition.gateway.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ModuleManager {

    private final Map<String, GatewayModule> modules = new ConcurrentHashMap<>();

    public GatewayModule register(String moduleId, AbstractGatewayModuleHook hook) {
        GatewayModule module = new GatewayModule(moduleId, hook);
        modules.put(moduleId, module);
        return module;
    }

    /** The module with this id, or null. */
    public GatewayModule getModule(String moduleId) {
        return modules.get(moduleId);
    }
}
