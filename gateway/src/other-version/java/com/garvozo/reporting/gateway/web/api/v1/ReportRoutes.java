/*
 * Publishes reporting status over HTTP. Five read-only JSON endpoints list currently executing,
 * completed, upcoming and published reports, plus aggregate totals, and a DELETE endpoint cancels
 * a running report. The owner calls mount once with a RouteGroup to register them. Each handler
 * looks up the ReportStatusManager or ProjectManager from the request's gateway context on every
 * call, so the instance holds only a logger and shares one static Gson. The upcoming list and the
 * upcoming total walk projects with schedules, then their paths, with the same enabled-schedule
 * filter, while published reports come from the project manager.
 */
package com.garvozo.reporting.gateway.web.api.v1;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionNotFoundException;
import com.garvozo.ignition.common.resourcecollection.ResourceFilter;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.project.ProjectManager;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.common.resource.ReportSchedule;
import com.garvozo.reporting.common.resource.distribution.AbstractReportActionConfig;
import com.garvozo.reporting.gateway.ReportStatusManager;
import com.garvozo.reporting.gateway.ReportingGatewayHook;
import com.garvozo.reporting.gateway.api.ReportExecutionContext;

import it.sauronsoftware.cron4j.Predictor;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public class ReportRoutes {
    /**
     * Public so ApiRoutes can add the OpenAPI group under the same tag that every route here
     * applies in its openApi block.
     */
    public static final String TAG = "reports-info";
    /**
     * One Gson instance serves as the item serializer for the list routes and as the renderer for
     * the totals and cancel routes.
     */
    private static final Gson GSON = new Gson();
    /**
     * Used only to trace projects skipped while listing published reports.
     */
    private final LoggerEx log;

    /**
     * For displaying the reports information in REST API Explorer
     */
    private record ReportsInfoRecord(
            // spotless:off
    @Description("The number of currently executing reports.")
        int currentlyExecuting,
    @Description("The number of completed reports.")
        int completedScheduledExecutions,
    @Description("The number of upcoming scheduled reports.")
        int upcomingScheduledExecutions
    // spotless:on
    ) {}

    /**
     * For displaying executing, completed, upcoming and published reports in REST API Explorer
     */
    private record ExecutingReportRecord(
            // spotless:off
    @Description("The name of the project where the report resides.")
        String projectName,
    @Description("The reports path within it's project.")
        String path,
    @Description("The name of the report, if available. May be empty.")
        @Nullable String reportName,
    @Description("Descriptive text for the report. Possible status or action types. May be empty.")
        @Nullable String description,
    @Description("The time the report was executed, UNIX epoch milliseconds. May be empty.")
        @Nullable Long start,
    @Description("The duration of the reports last execution in milliseconds. May be empty.")
        @Nullable Long elapsedMs
    // spotless:on
    ) {}

    /**
     * The logger is named after the runtime class, so a subclass would log under its own name.
     */
    public ReportRoutes() {
        log = new LoggerEx.Builder().build(getClass().getName());
    }

    /**
     * Registers six routes. The four list routes share the ExecutingReportRecord item schema, and
     * their search fields name that record's components. The totals and cancel routes use a plain
     * handler with Gson as renderer instead of an item list.
     */
    public void mount(RouteGroup routes) {

        // Running reports; READ permission, searchable by project, path, status text and start
        // time.
        routes
                .newRoute("/api/v1/reports/current")
                .itemListHandler(this::getCurrentReports)
                .itemSchema(SchemaUtil.fromType(ExecutingReportRecord.class))
                .itemSerializer(GSON)
                .searchFields("projectName", "path", "description", "start")
                .type("application/json")
                .requirePermission(PermissionType.READ)
                .openApi(api -> {
                    api.tag(TAG)
                            .summary("Currently Executing Reports")
                            .description("Information on reports that are currently running.");
                })
                .mount();

        // Same shape as the current route but backed by the status manager's last scheduled runs.
        routes
                .newRoute("/api/v1/reports/completed")
                .itemListHandler(this::getCompletedReports)
                .itemSchema(SchemaUtil.fromType(ExecutingReportRecord.class))
                .itemSerializer(GSON)
                .searchFields("projectName", "path", "description", "start")
                .type("application/json")
                .requirePermission(PermissionType.READ)
                .openApi(api -> {
                    api.tag(TAG)
                            .summary("Completed Reports")
                            .description("Information on reports that have been completed.");
                })
                .mount();

        // Start here is the predicted next run time, not a past execution time.
        routes
                .newRoute("/api/v1/reports/upcoming")
                .itemListHandler(this::getUpcomingReports)
                .itemSchema(SchemaUtil.fromType(ExecutingReportRecord.class))
                .itemSerializer(GSON)
                .searchFields("projectName", "path", "description", "start")
                .type("application/json")
                .requirePermission(PermissionType.READ)
                .openApi(api -> {
                    api.tag(TAG)
                            .summary("Upcoming Reports")
                            .description("Information on reports that are scheduled to be run.");
                })
                .mount();

        // Searches reportName instead of description and start, because published entries fill
        // only project, path and name.
        routes
                .newRoute("/api/v1/reports/published")
                .itemListHandler(this::getPublishedReports)
                .itemSchema(SchemaUtil.fromType(ExecutingReportRecord.class))
                .itemSerializer(GSON)
                .searchFields("projectName", "reportName", "path")
                .type("application/json")
                .requirePermission(PermissionType.READ)
                .openApi(api -> {
                    api.tag(TAG)
                            .summary("Published Reports")
                            .description("Information on reports that are published on this Ignition Gateway.");
                })
                .mount();

        // Returns a single object rather than an item list, so the response schema is declared
        // explicitly for the explorer.
        routes
                .newRoute("/api/v1/reports/totals")
                .handler(this::getReportsInfo)
                .renderer(GSON::toJson)
                .requirePermission(PermissionType.READ)
                .openApi(api -> {
                    api.tag(TAG)
                            .summary("Report Totals")
                            .description(
                                    "Aggregate information on the reports on this Ignition Gateway. Includes totals for currently executing, completed, and upcoming scheduled reports.")
                            .response(200, "Reports info returned successfully", "application/json", SchemaUtil.fromType(ReportsInfoRecord.class));
                })
                .mount();

        // DELETE with WRITE permission and no caching. The project comes from the path segment and
        // the report path from a required query parameter; the handler reads both through
        // getParameter.
        routes
                .newRoute("/api/v1/cancel/:project")
                .method(HttpMethod.DELETE)
                .handler(this::cancelReport)
                .renderer(GSON::toJson)
                .type("application/json")
                .requirePermission(PermissionType.WRITE)
                .nocache()
                .openApi(api -> {
                    api.tag(TAG)
                            .summary("Cancel A Report")
                            .description("Cancel the report with the given name on the given project.")
                            .pathParameter("project", "The name of the project that the report belongs to.", JsonType.STRING)
                            .queryParameter(
                                    "path",
                                    "The path of the report to cancel.",
                                    true,
                                    JsonType.STRING,
                                    JsonUtilities.asJsonObject("path", "path/to/report"))
                            .response(200, "Report successfully canceled", "application/json", SchemaUtil.builder()
                                    .type(JsonType.OBJECT)
                                    .property("canceled", JsonType.STRING, "The UUID of the cancelled report.")
                                    .build())
                            .response(409, "Currently executing report not found")
                            .response(400, "Project and/or report path were not specified");
                })
                .mount();
    }

    /**
     * Builds the totals from three independent reads of the status manager. Each is a separate
     * snapshot, so a total can differ from the length of the matching list route fetched at
     * another moment.
     */
    private ReportsInfoRecord getReportsInfo(RequestContext context, HttpServletResponse res) {
        ReportStatusManager statusManager =
                ReportingGatewayHook.get(context.getGatewayContext()).getStatusManager();

        int numCurrent = statusManager.getStatusList().size();
        // The completed count is the number of last scheduled runs, the same collection the
        // completed route lists.
        int numCompleted = statusManager.getLastScheduledRuns().size();
        // Counted with the same enabled-next-schedule rule that getUpcomingReports uses to build
        // its entries.
        int numUpcoming = getScheduledReportsCount(statusManager);

        return new ReportsInfoRecord(numCurrent, numCompleted, numUpcoming);
    }

    /**
     * Maps each status entry to a record. reportName stays null, the status enum's text becomes
     * the description, execStart becomes epoch milliseconds, and the entry supplies elapsed time.
     * The stream is ordered, so sorting by project name is stable and entries within one project
     * keep the status list's order.
     */
    private List<ExecutingReportRecord> getCurrentReports(RequestContext context, HttpServletResponse res) {

        return ReportingGatewayHook.get(context.getGatewayContext()).getStatusManager().getStatusList()
                .stream()
                .map(i -> new ExecutingReportRecord(
                        i.project,
                        i.path,
                        null,
                        i.status.toString(),
                        i.execStart.getTime(),
                        i.getMillisElapsed()))
                .sorted(Comparator.comparing(ExecutingReportRecord::projectName))
                .toList();
    }

    /**
     * Same mapping and ordering as getCurrentReports, applied to the last scheduled runs instead
     * of the live status list.
     */
    private List<ExecutingReportRecord> getCompletedReports(RequestContext context, HttpServletResponse res) {

        return ReportingGatewayHook.get(context.getGatewayContext()).getStatusManager().getLastScheduledRuns()
                .stream()
                .map(i -> new ExecutingReportRecord(
                        i.project,
                        i.path,
                        null,
                        i.status.toString(),
                        i.execStart.getTime(),
                        i.getMillisElapsed()))
                .sorted(Comparator.comparing(ExecutingReportRecord::projectName))
                .toList();
    }

    /**
     * Walks every project that has schedules and every scheduled path in it, keeping one entry per
     * path whose next schedule exists and is enabled. A project with three scheduled paths, one
     * disabled, contributes two entries.
     */
    private List<ExecutingReportRecord> getUpcomingReports(RequestContext context, HttpServletResponse res) {
        List<ExecutingReportRecord> reports = new ArrayList<>();
        ReportStatusManager statusManager = ReportingGatewayHook.get(context.getGatewayContext()).getStatusManager();

        statusManager.getProjectsWithSchedules()
                .forEach(projectName -> {
                    List<String> reportPaths = statusManager.getPathsWithSchedules(projectName);

                    for (String reportPath : reportPaths) {
                        ReportSchedule nextSchedule = statusManager.getNextScheduledRun(projectName, reportPath);

                        // Skips paths with no next schedule or a disabled one, matching the
                        // condition in getScheduledReportsCount.
                        if (nextSchedule != null && nextSchedule.isEnabled()) {
                            // cron4j's Predictor built from only a cron pattern predicts from the
                            // current time, so start is the next matching fire time after now.
                            Date scheduleRunDate =
                                    new Predictor(nextSchedule.getCron()).nextMatchingDate();
                            // The description lists the schedule's action names. Elapsed is null
                            // because the run has not happened yet.
                            reports.add(new ExecutingReportRecord(
                                    projectName,
                                    reportPath,
                                    null,
                                    getActionsFromSchedule(nextSchedule),
                                    scheduleRunDate.getTime(),
                                    null));
                        }
                    }
                });

        // ArrayList sorting is stable, so paths within a project keep the order the status manager
        // returned them in.
        reports.sort(Comparator.comparing(ExecutingReportRecord::projectName));
        return reports;
    }

    /**
     * Lists report resources from every project the project manager knows, without consulting the
     * status manager.
     */
    private List<ExecutingReportRecord> getPublishedReports(RequestContext context, HttpServletResponse res) {
        var ctx = context.getGatewayContext();
        ProjectManager projectManager = ctx.getProjectManager();
        List<ExecutingReportRecord> reports = new ArrayList<>();

        // Restricts the project lookup to report resources only.
        var filter = ResourceFilter.newBuilder()
                .addResourceType(ReportResource.RESOURCE_TYPE)
                .build();

        // Each project is handled in its own try block, so one missing or failing project is
        // skipped without aborting the whole listing.
        projectManager.getNames().forEach(projectName -> {
            try {
                // An absent project raises ResourceCollectionNotFoundException, and
                // validateOrThrow can also throw; both land in the catch below.
                RuntimeResourceCollection project = projectManager
                        .find(projectName, filter)
                        .orElseThrow(() -> new ResourceCollectionNotFoundException(projectName))
                        .validateOrThrow();

                // Projects that are not runnable contribute nothing, even when they contain
                // reports.
                if (project.isRunnable()) {
                    // Folder path becomes the path and the resource name becomes reportName.
                    // Status, start and elapsed stay null for published entries.
                    project.getResourcesOfType(ReportResource.RESOURCE_TYPE)
                            .forEach(r -> reports.add(new ExecutingReportRecord(
                                    projectName,
                                    r.getFolderPath(),
                                    r.getResourceName(),
                                    null,
                                    null,
                                    null)));
                }
            } catch (Exception ignored) {
                // Logged only at trace level, so the caller sees a shorter list with no error.
                log.trace("No reports found.");
            }
        });

        reports.sort(Comparator.comparing(ExecutingReportRecord::projectName));
        return reports;
    }

    /**
     * On success, returns a JSON object holding the cancelled execution's UUID with status 200.
     * Every other branch sends an error response and returns null.
     */
    private JsonElement cancelReport(RequestContext request, HttpServletResponse res) throws IOException {
        var context = request.getGatewayContext();
        ReportStatusManager statusManager =
                ReportingGatewayHook.get(context).getStatusManager();

        String project = request.getParameter("project");
        String path = request.getParameter("path");

        // Both parameters must be present and non-empty, otherwise the response is 400.
        if (project != null && path != null && !project.isEmpty() && !path.isEmpty()) {
            // Only executions currently running in the named project are searched.
            List<ReportExecutionContext> reports = statusManager.getCurrentReportContextsForProject(project);

            if (!reports.isEmpty()) {
                for (ReportExecutionContext report : reports) {
                    // The path must equal the report path exactly. The first match is cancelled
                    // and the method returns, so if two executions of path/to/report are running,
                    // only the first in the list is cancelled.
                    if (report.getReportPath().equals(path)) {
                        statusManager.cancel(report.getUuid());

                        res.setStatus(HttpServletResponse.SC_OK);

                        var jsonObj = new JsonObject();
                        jsonObj.addProperty("canceled", report.getUuid().toString());

                        return jsonObj;
                    }
                }

                // Running reports exist in the project but none has this path, so the response is
                // 409.
                res.sendError(HttpServletResponse.SC_CONFLICT, "No matching currently executing report found for the given project");

            } else {
                // No running reports in the project at all, also answered with 409.
                res.sendError(HttpServletResponse.SC_CONFLICT, "There are no currently executing reports.");
            }
        } else {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Both project and path must be specified");
        }

        // The error has already been sent, so no body is rendered.
        return null;
    }

    // ------------------- Util Functions -------------------------------------------------------//
    private String getActionsFromSchedule(ReportSchedule schedule) {
        // Joins the names of the schedule's action configs with ", ", for example "Email, Save
        // File". A null config list yields an empty string. Because the separator is added only
        // when the text so far is not blank, a blank first name produces no leading separator.
        StringBuilder actions = new StringBuilder();
        List<AbstractReportActionConfig> actionConfigs = schedule.getReportActionConfigs();

        if (actionConfigs != null) {
            for (AbstractReportActionConfig config : actionConfigs) {
                if (!StringUtils.isBlank(actions.toString())) {
                    actions.append(", ");
                }

                actions.append(config.getName());
            }
        }

        return actions.toString();
    }

    /**
     * Counts, across all projects with schedules, the paths whose next schedule exists and is
     * enabled. This is the number reported as upcoming in the totals route.
     */
    private int getScheduledReportsCount(ReportStatusManager statusManager) {
        int count = 0;
        Collection<String> projects = statusManager.getProjectsWithSchedules();

        for (String project : projects) {
            List<String> paths = statusManager.getPathsWithSchedules(project);
            for (String path : paths) {
                ReportSchedule nextScheduled = statusManager.getNextScheduledRun(project, path);
                // Same filter as getUpcomingReports, so both count a disabled or absent schedule
                // as nothing.
                if (nextScheduled != null && nextScheduled.isEnabled()) {
                    count++;
                }
            }
        }

        return count;
    }
}
