/*
 * Exposes report activity on the gateway as JSON routes: lists of running, finished, upcoming and
 * published reports, a totals summary, and a cancel action. mount must be called with a RouteGroup
 * to register them. Each handler fetches the reporting hook's status manager, or the project
 * manager, from the gateway context on every request, so the handlers share no state. The four
 * list routes all emit ExecutingReportRecord items sorted by project name. The totals count and
 * the upcoming list use the same test: a schedule counts only when it is non-null and enabled.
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
import com.garvozo.ignition.gateway.model.GatewayContext;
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

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Route definitions and their handlers; the only instance state is the logger.
 */
public class ReportRoutes {

    public static final String TAG = "reports-info";
    /**
     * One Gson instance serves as the item serializer for the list routes and as the renderer for
     * the totals and cancel routes.
     */
    private static final Gson GSON = new Gson();
    private final LoggerEx log = new LoggerEx.Builder().build(getClass().getName());

    /**
     * Each route is configured on a fluent builder and registered only by its final mount() call.
     * The searchField strings are component names of ExecutingReportRecord, so renaming a
     * component leaves these strings out of step.
     */
    public void mount(RouteGroup routes) {

        routes.newRoute("/api/v1/reports/current")
            .itemListHandler(this::getCurrentReports)
            .itemSchema(SchemaUtil.fromType(ExecutingReportRecord.class))
            .itemSerializer(GSON)
            .searchFields("projectName", "path", "description", "start")
            .type(RouteGroup.TYPE_JSON)
            .requirePermission(PermissionType.READ)
            .openApi(api -> api
                .tag(TAG)
                .summary("Currently Executing Reports")
                .description("Information on reports that are currently running."))
            .mount();

        routes.newRoute("/api/v1/reports/completed")
            .itemListHandler(this::getCompletedReports)
            .itemSchema(SchemaUtil.fromType(ExecutingReportRecord.class))
            .itemSerializer(GSON)
            .searchFields("projectName", "path", "description", "start")
            .type(RouteGroup.TYPE_JSON)
            .requirePermission(PermissionType.READ)
            .openApi(api -> api
                .tag(TAG)
                .summary("Completed Reports")
                .description("Information on reports that have been completed."))
            .mount();

        routes.newRoute("/api/v1/reports/upcoming")
            .itemListHandler(this::getUpcomingReports)
            .itemSchema(SchemaUtil.fromType(ExecutingReportRecord.class))
            .itemSerializer(GSON)
            .searchFields("projectName", "path", "description", "start")
            .type(RouteGroup.TYPE_JSON)
            .requirePermission(PermissionType.READ)
            .openApi(api -> api
                .tag(TAG)
                .summary("Upcoming Reports")
                .description("Information on reports that are scheduled to be run."))
            .mount();

        // Published reports carry reportName and no start time, so the search fields here differ
        // from those of the other three lists.
        routes.newRoute("/api/v1/reports/published")
            .itemListHandler(this::getPublishedReports)
            .itemSchema(SchemaUtil.fromType(ExecutingReportRecord.class))
            .itemSerializer(GSON)
            .searchFields("projectName", "reportName", "path")
            .type(RouteGroup.TYPE_JSON)
            .requirePermission(PermissionType.READ)
            .openApi(api -> api
                .tag(TAG)
                .summary("Published Reports")
                .description("Information on reports that are published on this Ignition Gateway."))
            .mount();

        // Unlike the list routes, this one returns a single object through handler and renderer
        // rather than an item list.
        routes.newRoute("/api/v1/reports/totals")
            .handler(this::getReportsInfo)
            .renderer(GSON::toJson)
            .requirePermission(PermissionType.READ)
            .openApi(api -> api
                .tag(TAG)
                .summary("Report Totals")
                .description("Aggregate information on the reports on this Ignition Gateway. Includes totals for currently " +
                "executing, completed, and upcoming scheduled reports.")
                .response(200, "Reports info returned successfully", RouteGroup.TYPE_JSON, SchemaUtil.fromType(ReportsInfoRecord.class)))
            .mount();

        // DELETE with WRITE permission. The project comes from the path segment and the report
        // path from a query parameter; cancelReport reads both through getParameter.
        routes.newRoute("/api/v1/cancel/:project")
            .method(HttpMethod.DELETE)
            .handler(this::cancelReport)
            .renderer(GSON::toJson)
            .type(RouteGroup.TYPE_JSON)
            .requirePermission(PermissionType.WRITE)
            .nocache()
            .openApi(api -> api
                .tag(TAG)
                .summary("Cancel A Report")
                .description("Cancel the report with the given name on the given project.")
                .pathParameter("project", "The name of the project that the report belongs to.", JsonType.STRING)
                .queryParameter("path",
                    "The path of the report to cancel.",
                    true,
                    JsonType.STRING,
                    JsonUtilities.asJsonObject("path", "path/to/report"))
                .response(200, "Report successfully canceled", RouteGroup.TYPE_JSON, SchemaUtil.builder()
                    .type(JsonType.OBJECT)
                    .property("canceled", JsonType.STRING, "The UUID of the cancelled report.")
                    .build())
                .response(409, "Currently executing report not found")
                .response(400, "Project and/or report path were not specified")
            )
            .mount();
    }

    /**
     * Counts come from the same sources as the list routes: the status list for running reports
     * and the last scheduled runs for completed ones.
     */
    private ReportsInfoRecord getReportsInfo(RequestContext context, HttpServletResponse res) {

        ReportStatusManager statusManager = ReportingGatewayHook.get(context.getGatewayContext()).getStatusManager();

        int numCurrent = statusManager.getStatusList().size();

        int numCompleted = statusManager.getLastScheduledRuns().size();

        // Uses the same non-null-and-enabled test as getUpcomingReports, so this total matches the
        // length of the upcoming list built from the same manager state.
        int numUpcoming = getScheduledReportsCount(statusManager);

        return new ReportsInfoRecord(numCurrent, numCompleted, numUpcoming);
    }

    /**
     * Maps each running status entry to a record. reportName is null, description is the status
     * text, start is execStart in epoch milliseconds and elapsedMs comes from getMillisElapsed.
     * toList yields an unmodifiable list.
     */
    private List<ExecutingReportRecord> getCurrentReports(RequestContext context, HttpServletResponse res) {
        ReportStatusManager statusManager = ReportingGatewayHook.get(context.getGatewayContext()).getStatusManager();
        return (statusManager.getStatusList().stream().map(i ->
                new ExecutingReportRecord(i.project, i.path, null, i.status.toString(),
                    i.execStart.getTime(), i.getMillisElapsed()))
            .sorted(Comparator.comparing(ExecutingReportRecord::projectName))
            .toList());
    }

    /**
     * Same mapping as getCurrentReports, applied to the last scheduled runs instead of the live
     * status list.
     */
    private List<ExecutingReportRecord> getCompletedReports(RequestContext context, HttpServletResponse res) {
        ReportStatusManager statusManager = ReportingGatewayHook.get(context.getGatewayContext()).getStatusManager();
        return (statusManager.getLastScheduledRuns().stream().map(i ->
                new ExecutingReportRecord(i.project, i.path, null, i.status.toString(),
                    i.execStart.getTime(), i.getMillisElapsed()))
            .sorted(Comparator.comparing(ExecutingReportRecord::projectName))
            .toList());
    }

    /**
     * Walks every project with schedules, then every scheduled path in it, and adds one record per
     * enabled next schedule. The description holds the comma-joined action names, start holds the
     * next run time, and elapsedMs is null because nothing has run yet.
     */
    private List<ExecutingReportRecord> getUpcomingReports(RequestContext context, HttpServletResponse res) {
        List<ExecutingReportRecord> reports = new ArrayList<>();

        ReportStatusManager statusManager = ReportingGatewayHook.get(context.getGatewayContext()).getStatusManager();

        statusManager.getProjectsWithSchedules().forEach(projectName -> {
            List<String> reportPaths = statusManager.getPathsWithSchedules(projectName);
            for (String reportPath : reportPaths) {

                ReportSchedule nextSchedule = statusManager.getNextScheduledRun(projectName, reportPath);
                if (nextSchedule != null && nextSchedule.isEnabled()) {

                    // A cron4j Predictor built from only the cron string predicts from the current
                    // moment, so the run date is computed fresh on each request.
                    Date scheduleRunDate = new Predictor(nextSchedule.getCron()).nextMatchingDate();

                    reports.add(new ExecutingReportRecord(projectName, reportPath, null,
                        getActionsFromSchedule(nextSchedule), scheduleRunDate.getTime(), null));
                }
            }
        });

        // List.sort is stable, so reports from one project keep the project-then-path visiting
        // order of the loops above.
        reports.sort(Comparator.comparing(ExecutingReportRecord::projectName));

        return reports;
    }

    /**
     * Lists every report resource in runnable projects. The filter limits each lookup to the
     * report resource type, and each record gets the folder path as path and the resource name as
     * reportName.
     */
    private List<ExecutingReportRecord> getPublishedReports(RequestContext context, HttpServletResponse res) {
        GatewayContext ctx = context.getGatewayContext();
        ProjectManager projectManager = ctx.getProjectManager();
        List<ExecutingReportRecord> reports = new ArrayList<>();

        ResourceFilter filter = ResourceFilter.newBuilder().addResourceType(ReportResource.RESOURCE_TYPE).build();

        projectManager.getNames().forEach(projectName -> {
            // A project that is not found makes orElseThrow throw, and one that fails validation
            // makes validateOrThrow throw; either way the catch below skips that project.
            try {
                RuntimeResourceCollection project = projectManager
                    .find(projectName, filter)
                    .orElseThrow(() -> new ResourceCollectionNotFoundException(projectName))
                    .validateOrThrow();

                if (project.isRunnable()) {
                    project.getResourcesOfType(ReportResource.RESOURCE_TYPE)
                        .forEach(r -> reports.add(
                            new ExecutingReportRecord(projectName, r.getFolderPath(), r.getResourceName(), null, null, null)
                        ));
                }
            } catch (Exception e) {
                // The failure is confined to one project: the loop moves on and the others are
                // still listed.
                log.trace("No reports found.");
            }

        });

        reports.sort(Comparator.comparing(ExecutingReportRecord::projectName));

        return reports;
    }

    /**
     * Responds 400 when project or path is null or empty, and 409 when the project has no running
     * reports or none has this path. Otherwise it cancels the report and returns {"canceled":
     * uuid} with status 200.
     */
    private JsonElement cancelReport(RequestContext request, HttpServletResponse res) throws IOException {
        GatewayContext context = request.getGatewayContext();
        ReportStatusManager statusManager = ReportingGatewayHook.get(context).getStatusManager();

        String project = request.getParameter("project");
        String path = request.getParameter("path");

        if (project == null || path == null || project.isEmpty() || path.isEmpty()) {
            res.sendError(400, "Both project and path must be specified");
            // The error has already been sent through the response, so there is no body to render.
            return null;
        } else {

            List<ReportExecutionContext> reports = statusManager.getCurrentReportContextsForProject(project);
            if (reports.isEmpty()) {
                res.sendError(409, "There are no currently executing reports.");
            } else {
                for (ReportExecutionContext report: reports) {
                    // Paths are compared with exact, case-sensitive equals. The first match
                    // returns at once, so one request cancels at most one execution.
                    if(report.getReportPath().equals(path)) {
                        statusManager.cancel(report.getUuid());
                        res.setStatus(200);
                        JsonObject jsonObj = new JsonObject();
                        jsonObj.addProperty("canceled", report.getUuid().toString());
                        return jsonObj;
                    }
                }
                // Reached only when running reports exist for the project but none has the
                // requested path.
                res.sendError(409, "No matching currently executing report found for the given project");
            }
        }
        return null;
    }

    /**
     * Joins the schedule's action names with ", ". For names "Email" and "Save", the builder is
     * blank before "Email", so no separator is added; it is not blank before "Save", giving
     * "Email, Save". A null action list yields an empty string.
     */
    private String getActionsFromSchedule(ReportSchedule schedule) {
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
     * Counts the enabled next scheduled runs across all projects and paths, without building the
     * cron predictions that getUpcomingReports makes.
     */
    private int getScheduledReportsCount(ReportStatusManager statusManager) {

        int count = 0;

        Collection<String> projects = statusManager.getProjectsWithSchedules();
        for (String project : projects) {

            List<String> paths = statusManager.getPathsWithSchedules(project);
            for (String path : paths) {

                ReportSchedule nextScheduled = statusManager.getNextScheduledRun(project, path);
                if (nextScheduled != null && nextScheduled.isEnabled()) {
                    count += 1;
                }
            }
        }

        return count;
    }

    /**
     * Response shape of the totals route. SchemaUtil.fromType reads this type for the OpenAPI
     * response schema.
     */
    private record ReportsInfoRecord(
        @Description("The number of currently executing reports.")
        int currentlyExecuting,
        @Description("The number of completed reports.")
        int completedScheduledExecutions,
        @Description("The number of upcoming scheduled reports.")
        int upcomingScheduledExecutions
    ) {}

    /**
     * Shared item shape for all four list routes, each filling different fields. Running and
     * completed reports set status, start and elapsed time. Upcoming reports set the action list
     * and next run time. Published reports set only project, folder path and resource name. Fields
     * a route does not set are null.
     */
    private record ExecutingReportRecord(
        @Description("The name of the project where the report resides.")
        String projectName,
        @Description("The reports path within it's project.")
        String path,
        @Description("The name of the report, if available. May be empty.")
        @Nullable
        String reportName,
        @Description("Descriptive text for the report. Possible status or action types. May be empty.")
        @Nullable
        String description,
        @Description("The time the report was executed, UNIX epoch milliseconds. May be empty.")
        @Nullable
        Long start,
        @Description("The duration of the reports last execution in milliseconds. May be empty.")
        @Nullable
        Long elapsedMs) {
    }
}
