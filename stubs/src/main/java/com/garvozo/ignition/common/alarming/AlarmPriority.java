// Stand-in for the host platform's alarm priorities, from lowest to highest.
package com.garvozo.ignition.common.alarming;

public enum AlarmPriority {
    Diagnostic,
    Low,
    Medium,
    High,
    Critical;

    public static AlarmPriority lowest() {
        return Diagnostic;
    }

    public static AlarmPriority highest() {
        return Critical;
    }
}
