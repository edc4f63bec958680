package com.garvozo.reporting.common.resource;

import java.io.Serializable;
import java.util.Date;

/**
 * The payload of the gateway's "execution_complete" notification: which report finished, when, and whether
 * a schedule ran it.
 */
public record ReportCompletionDetails(String projectName, String reportPath, Date completionDate,
                                      boolean isScheduledRun) implements Serializable {

    public String getProjectName() {
        return projectName;
    }

    public String getReportPath() {
        return reportPath;
    }
}
