/*
 * Serves two JSON routes for the report status page: one gathers current, recent, upcoming and
 * configured reports into a single object, and the other cancels a running report by its UUID.
 * Nothing is served until mountRoutes registers the handlers on the RouteGroup given at
 * construction. Most sections come from the ReportStatusManager reached through
 * ReportingGatewayHook. Upcoming run times are predicted from each enabled schedule's cron
 * expression with cron4j's Predictor. Configured reports come from loading each project through a
 * filter limited to report resources.
 */
package com.garvozo.reporting.gateway.web;

import com.garvozo.ignition.common.project.ProjectNotFoundException;
import com.garvozo.ignition.common.project.RuntimeProject;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.WicketAccessControl;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.project.ProjectManager;
import com.garvozo.ignition.gateway.project.ResourceFilter;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.common.resource.ReportSchedule;
import com.garvozo.reporting.common.resource.distribution.AbstractReportActionConfig;
import com.garvozo.reporting.gateway.ReportStatusManager;
import com.garvozo.reporting.gateway.ReportStatusWatcher;
import com.garvozo.reporting.gateway.ReportingGatewayHook;

import it.sauronsoftware.cron4j.Predictor;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mounts the JSON report status routes. Both routes are restricted to users with status-section
 * access.
 */
public class ReportRoutes {

    /**
     * Holds the group given at construction, which the routes are added to only when mountRoutes
     * runs.
     */
    private final RouteGroup routes;
    private LoggerEx log = LoggerEx.newBuilder().build("gateway.Routes.reportStatus");

    /**
     * The context argument is not kept, because each handler reads the gateway context from its
     * own request.
     */
    public ReportRoutes(GatewayContext context, RouteGroup group) {
        this.routes = group;
    }

    public void mountRoutes() {
        routes.newRoute("/status/reports")
                .handler(this::getReportsStatus)
                .type("application/json")
                .restrict(WicketAccessControl.STATUS_SECTION)
                .mount();

        // The ":uuid" path segment is read back as the "uuid" request parameter.
        routes.newRoute("/status/cancel-report/:uuid")
                .method(HttpMethod.DELETE)
                .handler((req, res) -> cancelReport(req, res, req.getParameter("uuid")))
                .type("application/json")
                .restrict(WicketAccessControl.STATUS_SECTION)
                .mount();
    }

    /**
     * Gathers the report resources of every runnable project into a map, then turns each one into
     * a JSON row carrying its project, name, folder path and key.
     */
    private JSONArray configuredReports(RequestContext req) throws JSONException {
        GatewayContext ctx = req.getGatewayContext();
        final ProjectManager projectManager = ctx.getProjectManager();

        final Map<String, List<ProjectResource>> projectReports = new HashMap<>();

        log.debug("Collecting configured reports...");
        // With this filter the loaded project holds only report resources, which are the ones
        // getResourcesOfType reads below.
        final ResourceFilter filter = ResourceFilter.newBuilder()
                .addResourceType(ReportResource.RESOURCE_TYPE)
                .build();
        // Projects that fail to load or validate, or that are not runnable, are skipped. This way
        // one bad project does not fail the whole status response.
        projectManager.getProjectNames().forEach(
                projectName -> {
                    try {
                        // An absent project becomes a ProjectNotFoundException, so it is skipped
                        // by the same catch as a project that fails validation.
                        final RuntimeProject project = projectManager.getProject(projectName, filter)
                                .orElseThrow(() -> new ProjectNotFoundException(projectName))
                                .validateOrThrow();

                        // A project that is not runnable gets no map entry, so it adds no rows at
                        // all rather than an empty group.
                        if (project.isRunnable()) {
                            projectReports.put(
                                    projectName,
                                    project.getResourcesOfType(ReportResource.RESOURCE_TYPE));
                        }
                    } catch (Exception e) {
                        // projects that can't be loaded are left out
                    }
                }
        );

        // Rows follow HashMap iteration order, so each project's reports stay together but the
        // order of projects is not fixed.
        JSONArray jsonReports = new JSONArray();
        for (final Map.Entry<String, List<ProjectResource>> entry : projectReports.entrySet()) {
            final String projectName = entry.getKey();
            final List<ProjectResource> reports = entry.getValue();

            for (final ProjectResource report : reports) {
                JSONObject rept = new JSONObject();
                rept.put("project", projectName);
                rept.put("report_name", report.getResourceName());
                // For project "Plant", folder "Shift/Daily" and report "Summary", the key built
                // below is "Plant/Shift/Daily/Summary".
                String folderPath = report.getFolderPath();
                rept.put("path", folderPath);
                // Combines the project name, folder path and report name into a per-row key for the status page.
                rept.put("react_key", projectName + "/" + folderPath + "/" + report.getResourceName());
                jsonReports.put(rept);
            }
        }

        return jsonReports;
    }

    /**
     * Answers {"success": true} once the status manager's cancel call returns for a well-formed
     * id. Exceptions other than the two caught here leave the handler uncaught.
     */
    private Object cancelReport(RequestContext requestContext, HttpServletResponse httpServletResponse, final String uuidName)
            throws JSONException {
        GatewayContext context = requestContext.getGatewayContext();

        JSONObject json = new JSONObject();

        try {
            // A malformed id makes UUID.fromString throw IllegalArgumentException, which is
            // answered with success false rather than an error response.
            final UUID uuid = UUID.fromString(uuidName);
            ReportingGatewayHook.get(context).getStatusManager().cancel(uuid);

            json.put("success", true);
        } catch(final IllegalArgumentException | JSONException ex) {
            // The put here can itself throw JSONException, which the method declares.
            json.put("success", false);
        }

        return json;
    }

    /**
     * Builds the status object with the keys projectCount, currentQuantity, currentReports,
     * recentQuantity, recentReports, upcomingQuantity, upcomingReports and configuredReports. Each
     * section looks up the status manager through ReportingGatewayHook again.
     */
    private Object getReportsStatus(RequestContext requestContext, HttpServletResponse httpServletResponse)
            throws JSONException {

        GatewayContext context = requestContext.getGatewayContext();

        JSONObject json = new JSONObject();
        // "projectCount" holds the status manager's scheduled report count.
        json.put("projectCount", ReportingGatewayHook.get(context).getStatusManager()
                .getScheduledReportCount());

        //current reports
        List<ReportStatusWatcher> currentReportList = ReportingGatewayHook.get(context).getStatusManager()
                .getStatusList();
        json.put("currentQuantity", currentReportList.size());
        // Watchers whose JSON cannot be built are dropped, so the array can be shorter than
        // currentQuantity and recentQuantity, which are taken from the list sizes.
        json.put("currentReports", statusWatcherListToJson(currentReportList));

        //recent reports
        List<ReportStatusWatcher> recentReportList = ReportingGatewayHook.get(context).getStatusManager()
                .getLastScheduledRuns();
        json.put("recentQuantity", recentReportList.size());
        json.put("recentReports", statusWatcherListToJson(recentReportList));

        ReportStatusManager statusManager = ReportingGatewayHook.get(context).getStatusManager();
        Collection<String> projectsWithSchedules = statusManager.getProjectsWithSchedules();

        // upcoming reports
        JSONArray upcomingReportsArray = getUpcomingScheduledExecutions(projectsWithSchedules, context);
        // Unlike the two quantities above, this count is taken from the built array, so it always
        // matches upcomingReports.
        json.put("upcomingQuantity", upcomingReportsArray.length());
        json.put("upcomingReports", upcomingReportsArray);

        // configured reports
        JSONArray configuredReports = configuredReports(requestContext);
        json.put("configuredReports", configuredReports);

        return json;
    }

    @Nonnull
    private JSONArray statusWatcherListToJson(@Nonnull List<ReportStatusWatcher> reportStatusList) {
        JSONArray jsonArray = new JSONArray();
        reportStatusList.forEach(
                reportStatus -> {
                    try {
                        jsonArray.put(reportStatus.getJson());
                    } catch (JSONException e) {
                        // entries that can't be serialized are left out
                    }
                }
        );
        return jsonArray;
    }

    @Nonnull
    private JSONArray getUpcomingScheduledExecutions(@Nonnull Collection<String> projects, GatewayContext context) {
        JSONArray jsonArray = new JSONArray();
        ReportStatusManager statusManager = ReportingGatewayHook.get(context).getStatusManager();
        for (String projectName : projects) {
            List<String> reportPaths = statusManager.getPathsWithSchedules(projectName);
            for (String reportPath : reportPaths) {
                ReportSchedule nextSchedule = statusManager.getNextScheduledRun(projectName, reportPath);
                if (nextSchedule != null && nextSchedule.isEnabled()) {
                    // Predictor starts from the current time, so with cron "0 6 * * *" at 05:30
                    // the date is 06:00 that day. scheduleStart then stores it as epoch
                    // milliseconds.
                    Date scheduleRunDate = new Predictor(nextSchedule.getCron()).nextMatchingDate();
                    JSONObject item = new JSONObject();
                    try {
                        item.put("project", projectName);
                        item.put("reportPath", reportPath);
                        item.put("scheduleStart", scheduleRunDate.getTime());
                        item.put("actions", getActionsFromSchedule(nextSchedule));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The item is added even after a failed put, holding only the fields set
                    // before the failure.
                    jsonArray.put(item);
                }
            }
        }
        return jsonArray;
    }

    /**
     * Joins action config names with ", ", for example "Email, Save". A null config list gives "".
     * The separator is only added once the builder holds non-blank text.
     */
    private String getActionsFromSchedule(ReportSchedule schedule) {
        StringBuilder actions = new StringBuilder();
        List<AbstractReportActionConfig> actionConfigs = schedule.getReportActionConfigs();
        if (actionConfigs != null) {
            for (AbstractReportActionConfig config : actionConfigs) {
                // With configs named "Email" and "Save", the first pass adds no separator and the
                // second adds ", " before "Save". A blank first name leaves the builder blank, so
                // the next name gets no leading separator.
                if (!StringUtils.isBlank(actions.toString())) {
                    actions.append(", ");
                }
                actions.append(config.getName());
            }
        }
        return actions.toString();
    }

}
