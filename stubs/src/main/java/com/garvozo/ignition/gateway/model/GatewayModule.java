// Stand-in for the host platform's installed module: its id, hook and state.
package com.garvozo.ignition.gateway.model;

public final class GatewayModule {

    private final String id;
    private final AbstractGatewayModuleHook hook;
    private volatile ModuleState state = ModuleState.LOADED;

    public GatewayModule(String id, AbstractGatewayModuleHook hook) {
        this.id = id;
        this.hook = hook;
    }

    public String getId() {
        return id;
    }

    /** The module's gateway hook; null for a module the stand-in host provides itself. */
    public AbstractGatewayModuleHook getHook() {
        return hook;
    }

    public ModuleState getState() {
        return state;
    }

    public void setState(ModuleState state) {
        this.state = state;
    }
}
