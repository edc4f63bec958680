package com.garvozo.reporting.common;

import com.garvozo.ignition.gateway.model.SystemPropsProvider;

/**
 * The reporting module's set of system properties, registered with the host at startup.
 */
public final class SystemProps implements SystemPropsProvider {

    private static final SystemProps INSTANCE = new SystemProps();

    private SystemProps() {
    }

    public static SystemProps get() {
        return INSTANCE;
    }
}
