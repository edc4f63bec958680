// Stand-in for the host's audit action names.
package com.garvozo.ignition.gateway.audit;

public enum AuditAction {
    ReportExecute
}
