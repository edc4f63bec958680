package com.garvozo.reporting.gateway;

import com.codahale.metrics.health.HealthCheck;

/**
 * The states a report execution passes through. A run starts at {@link #initializing}; cancel
 * requests set {@link #canceling}, which the run turns into {@link #canceled}.
 */
public enum ReportExecutionStatus {
    initializing,
    fetching_data,
    generating_report,
    distributing,
    canceling,
    canceled,
    finished,
    error;

    /**
     * The status as a health check result: unhealthy for an error, healthy otherwise, with the
     * status as its message.
     */
    public HealthCheck.Result asResult() {
        return this == error ? HealthCheck.Result.unhealthy(toString()) : HealthCheck.Result.healthy(toString());
    }
}
