package com.garvozo.reporting.common.api;

import com.garvozo.ignition.common.script.ScriptManager;

import java.util.TimeZone;

/**
 * Settings for rendering reports on the current thread: the script manager that scripts in the report use, and
 * the time zone dates are shown in.
 */
public class ReportRenderContext {

    private static final ThreadLocal<ReportRenderContext> CURRENT = new ThreadLocal<>();

    private final ScriptManager scriptManager;
    private TimeZone timeZone = TimeZone.getDefault();

    public ReportRenderContext(ScriptManager scriptManager) {
        this.scriptManager = scriptManager;
    }

    /** Makes the context current for reports rendered on this thread. */
    public static void set(ReportRenderContext context) {
        CURRENT.set(context);
    }

    /** The thread's current context, or null. */
    public static ReportRenderContext get() {
        return CURRENT.get();
    }

    public ScriptManager getScriptManager() {
        return scriptManager;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }
}
