// Stand-in for the host platform's module states.
package com.garvozo.ignition.gateway.model;

public enum ModuleState {
    LOADED,
    RUNNING,
    STOPPED
}
