// Stand-in for the host platform's gateway system properties.
package com.garvozo.ignition.gateway.model;

public class SystemPropertiesManager {

    private final String systemName;

    public SystemPropertiesManager(String systemName) {
        this.systemName = systemName;
    }

    public String getSystemName() {
        return systemName;
    }
}
