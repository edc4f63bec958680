// Stand-in for the host platform's audit status codes.
package com.garvozo.ignition.common.util;

public enum AuditStatus {
    GOOD(0),
    BAD(1);

    private final int rawValue;

    AuditStatus(int rawValue) {
        this.rawValue = rawValue;
    }

    public int getRawValue() {
        return rawValue;
    }
}
