package com.garvozo.reporting.common;

import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;

/**
 * Module-wide helpers shared by the gateway and the designer. The class also marks where the module's
 * shared resources live (e.g. {@code /reporting-components.components.json}).
 */
public final class ReportingModule {

    private ReportingModule() {
    }

    /**
     * Registers the module's own report shapes with the engine. The shapes the gateway renders are all
     * built into the engine, so there is nothing to add on this side.
     */
    public static void registerCustomShapes() {
    }

    /** A logger named {@code reporting.<name>}. */
    public static LoggerEx getLogger(String name) {
        return LogUtil.getLogger("reporting." + name);
    }
}
