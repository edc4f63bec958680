/*
 * Adds one "Reports" line to the gateway status overview that shows how many scheduled reports are
 * active and links to the reports status page. The count is the sum of the status manager's active
 * scheduled report count over every project it reports as having schedules.
 */
package com.garvozo.reporting.gateway.web;

import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.pages.status.overviewmeta.InfoLine;
import com.garvozo.ignition.gateway.web.pages.status.overviewmeta.OverviewContributor;
import com.garvozo.ignition.gateway.web.pages.status.overviewmeta.SystemsEntry;
import com.garvozo.reporting.gateway.ReportStatusManager;
import com.garvozo.reporting.gateway.ReportingGatewayHook;

import java.util.Collection;
import java.util.Collections;

public class ReportOverviewContributor implements OverviewContributor {
    @Override
    public Iterable<SystemsEntry> getSystemsEntries(GatewayContext context) {
        // Held as a long and summed per project, so a gateway with no scheduled projects shows "0
        // scheduled".
        long scheduledCount = 0;

        ReportStatusManager statusManager = ReportingGatewayHook.get(context).getStatusManager();
        Collection<String> projectNames = statusManager.getProjectsWithSchedules();
        for (String name : projectNames) {
            scheduledCount += statusManager.getActiveScheduledReportCount(name);
        }

        SystemsEntry scheduledReports = new SystemsEntry(
                "Reports",
                new InfoLine(String.format("%d scheduled", scheduledCount), false),
                "/web/status/sys.reports"
        );

        return Collections.singletonList(scheduledReports);
    }
}
