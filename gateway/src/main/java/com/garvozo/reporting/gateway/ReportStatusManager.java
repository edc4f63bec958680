/*
 * Tracks report runs and report schedules for the gateway. A run is registered in
 * currentExecutionMap when its context is built and removed by finish, which also records it as
 * the report's last run (and, for scheduled non-sample runs, the last scheduled run), pushes a
 * completion notification and writes an audit record. Schedules are read from each report
 * resource's XML and kept per report; the next run is found by asking cron4j for each enabled
 * schedule's next matching date. The three synchronizedMap fields are locked explicitly wherever
 * their views are iterated. The schedule map is a ConcurrentHashMap and is read without locks.
 */
package com.garvozo.reporting.gateway;

import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.audit.AuditRecord;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;
import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;
import com.garvozo.ignition.common.util.AuditStatus;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.gateway.audit.AuditAction;
import com.garvozo.ignition.gateway.audit.AuditContext;
import com.garvozo.ignition.gateway.audit.AuditProfile;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.reporting.common.ReportingModule;
import com.garvozo.reporting.common.resource.ReportCompletionDetails;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.common.resource.ReportSchedule;
import com.garvozo.reporting.gateway.api.ReportExecutionContext;

import it.sauronsoftware.cron4j.InvalidPatternException;
import it.sauronsoftware.cron4j.Predictor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.slf4j.MDC;

public class ReportStatusManager {
    private GatewayContext context;
    private LoggerEx log = LogUtil.getLogger("reporting");

    /**
     * Holds only runs that have started and not yet finished, keyed by the context's UUID; status
     * lists and cancel read only these entries.
     */
    private final Map<UUID, ReportExecutionContext> currentExecutionMap =
            Collections.synchronizedMap(new HashMap<>());

    // Keep track of the last execution context for a report.  One version for scheduled runs and one for all.
    private final Map<ResourceId, ReportExecutionContext> lastExecutionByReport =
            Collections.synchronizedMap(new HashMap<>());
    private final Map<ResourceId, ReportExecutionContext> lastScheduledExecutionByReport =
            Collections.synchronizedMap(new HashMap<>());
    /**
     * Holds one schedule list per report resource, possibly empty, written by setScheduledRuns and
     * removed by either removeScheduledRuns overload.
     */
    private final Map<ResourceId, List<ReportSchedule>> scheduledExecutionsByReport =
            new ConcurrentHashMap<>();

    public ReportStatusManager(GatewayContext context) {
        this.context = context;
    }

    /**
     * Builds a run context and registers it as current. The caller must later pass the same
     * context to finish, or it stays in currentExecutionMap and keeps showing in status lists.
     */
    public ReportExecutionContext getReportExecutionContext(String projectName, String reportPath,
                                                            boolean isSampleData) {
        ReportExecutionContext reportExecutionContext = ReportExecutionContext.builder(context, this)
            .projectName(projectName)
            .reportPath(reportPath)
            .isSample(isSampleData)
            .build();

        currentExecutionMap.put(reportExecutionContext.getUuid(), reportExecutionContext);

        return reportExecutionContext;
    }

    /**
     *  This method will return all instances of report execution.  This is necessary in the case that multiple instances
     *  of the same report are being run concurrently.
     * @return a copy of the currently running report contexts
     */
    public List<ReportExecutionContext> getCurrentReportContexts() {
        // The copy is made from the synchronized values view, so runs that start or finish
        // afterwards do not change the returned list.
        return new LinkedList<>(currentExecutionMap.values());
    }

    public List<ReportExecutionContext> getCurrentReportContextsForProject(String projectName) {
        // Streaming a synchronized map's view is not locked by the map itself, so the lock is held
        // for the whole pass. The comparison ignores case and is null-safe: a null project name
        // matches only contexts whose project name is null. toList returns an unmodifiable list.
        synchronized (currentExecutionMap) {
            return currentExecutionMap.values()
                    .stream()
                    .filter(ctx -> StringUtils.equalsIgnoreCase(projectName, ctx.getProjectName()))
                    .toList();
        }
    }

    /**
     * Returns the completion time of the report's last finished run of any kind, or null if none
     * is recorded or the project's records were cleared by removeScheduledRuns(String).
     */
    public Date getLastExecution(String projectName, String reportPath) {
        ReportExecutionContext reportExecutionContext;
        synchronized (lastExecutionByReport) {
            reportExecutionContext = lastExecutionByReport.get(getResourceId(projectName, reportPath));
        }

        if (reportExecutionContext == null) {
            return null;
        }

        return reportExecutionContext.getExecutionCompleted();
    }

    /**
     * Same as getLastExecution, but only scheduled runs that were not sample-data runs are
     * recorded here.
     */
    public Date getLastScheduledExecution(String projectName, String reportPath) {
        ReportExecutionContext reportExecutionContext;
        synchronized (lastScheduledExecutionByReport) {
            reportExecutionContext = lastScheduledExecutionByReport.get(getResourceId(projectName, reportPath));
        }

        if (reportExecutionContext == null) {
            return null;
        }

        return reportExecutionContext.getExecutionCompleted();
    }

    /**
     * Get the duration of the last execution.
     *
     * @param projectName The name of the project where the report is located
     * @param reportPath The path within the project to the report.
     * @return The duration of the last execution in milliseconds or 0 if the execution has not yet been run
     */
    public long getLastExecutionDuration(String projectName, String reportPath) {
        // The duration stays 0 unless both dates are set. For example, a start of 10:00:00.000 and
        // a finish of 10:00:02.500 give 2500.
        long duration = 0;
        synchronized (lastExecutionByReport) {
            ReportExecutionContext reportExecutionContext = lastExecutionByReport.get(getResourceId(projectName, reportPath));
            if (reportExecutionContext != null) {
                Date reportStart = reportExecutionContext.getExecutionStarted();
                Date reportFinish = reportExecutionContext.getExecutionCompleted();

                if ((reportFinish != null) && (reportStart != null)) {
                    duration = reportFinish.getTime() - reportStart.getTime();
                }
            }
        }

        return duration;
    }

    /**
     * Clean up houskeeping needed when a report execution is complete.
     *
     * @param reportExecutionContext The report context
     */
    public void finish(@Nonnull ReportExecutionContext reportExecutionContext) {
        // The completion time is stamped only while the run is still registered. A second finish
        // call on the same context therefore keeps the first time but still re-records the run,
        // re-notifies and re-audits.
        UUID uuid = reportExecutionContext.getUuid();

        ResourceId resourceId = reportExecutionContext.getResourceId();
        synchronized (currentExecutionMap) {
            if (currentExecutionMap.get(uuid) != null) {
                reportExecutionContext.setExecutionCompleted(new Date());
            }
            currentExecutionMap.remove(uuid);
        }

        // Sample runs and unscheduled runs update only lastExecutionByReport. The put on that map
        // takes its own lock, nested inside this one.
        synchronized (lastScheduledExecutionByReport) {
            if (reportExecutionContext.isScheduled() && !reportExecutionContext.isSample()) {
                lastScheduledExecutionByReport.put(resourceId, reportExecutionContext);
            }

            lastExecutionByReport.put(resourceId, reportExecutionContext);
        }

        // Notify projects of a completed report.
        String projectName = reportExecutionContext.getProjectName();
        String reportPath = reportExecutionContext.getReportPath();
        try {
            // The notification carries the project, path, completion time and scheduled flag. If
            // it throws, the audit step below is skipped, because both share one try block. Any
            // failure is logged as a warning on the run's own logger and is not rethrown, so
            // finish never fails here.
            context.getGatewaySessionManager().sendNotification(
                    2,
                    "com.garvozo.reporting",
                    "execution_complete",
                    new ReportCompletionDetails(projectName, reportPath, reportExecutionContext.getExecutionCompleted(),
                        reportExecutionContext.isScheduled()),
                    ProtoRpcSerializer.DEFAULT_INSTANCE.asPushNotificationSerializer());

            if (!reportExecutionContext.isSample() && reportExecutionContext.isAuditable()) {
                audit(context, projectName, reportExecutionContext);
            }
        }
        catch (Exception e) {
            reportExecutionContext.getLog().warnf("Unable to notify projects about completion of report %s",
                    new String[]{reportPath}, e);
        }
    }

    @Nonnull
    public List<ReportStatusWatcher> getStatusList() {
        // Works on a snapshot, so the watchers reflect the runs that were current at that moment.
        // They are ordered by ReportStatusWatcher's natural ordering.
        List<ReportExecutionContext> executionContextList = getCurrentReportContexts();
        List<ReportStatusWatcher> statusList = new LinkedList<>();
        for (ReportExecutionContext executionContext : executionContextList) {
            ReportStatusWatcher watcher = getWatcherFromContext(executionContext);

            statusList.add(watcher);
        }

        Collections.sort(statusList);
        return statusList;
    }

    /**
     * Copies the run's fields into a new watcher, so later changes to the context are not
     * reflected in a watcher that has already been returned.
     */
    private ReportStatusWatcher getWatcherFromContext(ReportExecutionContext executionContext) {
        ReportStatusWatcher watcher = new ReportStatusWatcher();
        watcher.setProject(executionContext.getProjectName());
        watcher.setPath(executionContext.getReportPath());
        watcher.setStatus(executionContext.getExecutionStatus());
        watcher.setExecStart(executionContext.getExecutionStarted());
        watcher.setExecFinish(executionContext.getExecutionCompleted());
        watcher.setUuid(executionContext.getUuid());
        return watcher;
    }

    /**
     * Only sets the status flag and leaves the entry in the map; finish is still what removes it.
     * A UUID that is unknown or already finished is ignored.
     */
    public void cancel(UUID uuid) {
        ReportExecutionContext reportExecutionContext = currentExecutionMap.get(uuid);
        if (reportExecutionContext != null) {
            reportExecutionContext.setExecutionStatus(ReportExecutionStatus.canceling);
        }
    }

//----------------------------------------------------------- Schedule Manager-----------------------------------------

    public List<ReportStatusWatcher> getLastScheduledRuns() {
        // The size read before taking the lock is only a capacity hint. Math.max keeps the
        // capacity at least 1.
        List<ReportStatusWatcher> reportStatusWatchers = new ArrayList<>(Math.max(1, lastScheduledExecutionByReport.size()));

        synchronized (lastScheduledExecutionByReport) {
            Collection<ReportExecutionContext> reportExecutionContexts = lastScheduledExecutionByReport.values();
            for (ReportExecutionContext executionContext : reportExecutionContexts) {
                reportStatusWatchers.add(getWatcherFromContext(executionContext));
            }
        }

        Collections.sort(reportStatusWatchers);
        return reportStatusWatchers;
    }

    @Nullable
    public ReportSchedule getNextScheduledRun(String projectName, @Nonnull String reportPath) {
        // Returns null when the report has no entry, an empty list, or no enabled schedule with a
        // valid pattern. For example, if two enabled schedules next match at 08:00 and 06:00, the
        // 06:00 schedule is returned. When two schedules match at the same time, the one earlier
        // in the list wins, because before is strict.
        List<ReportSchedule> schedules = scheduledExecutionsByReport.get(getResourceId(projectName, reportPath));

        ReportSchedule nextToRun = null;
        Date nextRunDate = null;
        if (schedules != null && !schedules.isEmpty()) {

            for (ReportSchedule schedule : schedules) {
                // This guards the whole try statement, so null and disabled schedules are skipped.
                if (schedule != null && schedule.isEnabled())
                try {
                    // The Predictor starts from the current time, so the result is the first match
                    // after now.
                    Date scheduleRunDate = new Predictor(schedule.getCron()).nextMatchingDate();
                    if (nextRunDate == null || scheduleRunDate.before(nextRunDate)) {
                        nextRunDate = scheduleRunDate;
                        nextToRun = schedule;
                    }
                } catch (InvalidPatternException ignored) {
                    String pattern = schedule.getCron();
                    // The MDC keys are set only around the log call so the warning carries the
                    // report and project, then removed so they do not leak onto later log lines on
                    // this thread. The warning goes out at most once per minute, which keeps
                    // frequent polling from flooding the log.
                    MDC.put("report-path", reportPath);
                    MDC.put("project-name", projectName);
                    LogUtil.logOncePerMinute(
                            LogUtil.getLogger("reporting.status"),
                            Level.WARN,
                            String.format("Could not get next scheduled run for report %s because of invalid pattern %s.", reportPath, pattern));
                    MDC.remove("report-path");
                    MDC.remove("project-name");

                }
            }
        }
        return nextToRun;
    }

    /**
     * Counts every report with an entry, including those whose schedule list is empty or fully
     * disabled.
     */
    public int getScheduledReportCount() {
        return scheduledExecutionsByReport.size();
    }

    public boolean isScheduledReportsEmpty() {
        return scheduledExecutionsByReport.isEmpty();
    }

    @Nonnull
    public Collection<String> getProjectsWithSchedules() {
        // Reads the live key view of the concurrent map. Several reports in one project collapse
        // to a single name in the set.
        Set<ResourceId> resourceIds = scheduledExecutionsByReport.keySet();
        Set<String> projectList = new HashSet<>(Math.max(1, resourceIds.size()));
        for (ResourceId resourceId : resourceIds) {
            projectList.add(resourceId.getResourceCollectionName());
        }

        return projectList;
    }

    @Nonnull
    public List<String> getPathsWithSchedules(@Nullable String projectName) {
        // Calling equalsIgnoreCase with a null argument returns false, so a null project yields an
        // empty list. Reports whose schedule list is empty are left out, and each result is the
        // key's folder path.
        Predicate<Map.Entry<ResourceId,List<ReportSchedule>>> isCorrectProject = e -> e.getKey().getResourceCollectionName().equalsIgnoreCase(projectName);
        Predicate<Map.Entry<ResourceId,List<ReportSchedule>>> hasScheduledReports = e -> !e.getValue().isEmpty();
        return scheduledExecutionsByReport.entrySet().stream().filter(isCorrectProject.and(hasScheduledReports)).map(entry -> entry.getKey().getFolderPath()).collect(Collectors.toList());
    }

    /**
     * Counts reports in the project that have at least one enabled schedule. It returns 0 if the
     * project manager cannot find the project or the project is disabled, whatever schedules are
     * stored.
     */
    public long getActiveScheduledReportCount(String projectName){
        Predicate<Map.Entry<ResourceId,List<ReportSchedule>>> isCorrectProject = e -> e.getKey().getResourceCollectionName().equalsIgnoreCase(projectName);
        Predicate<Map.Entry<ResourceId,List<ReportSchedule>>> hasActiveSchedule = e -> e.getValue().stream().anyMatch(ReportSchedule::isEnabled);

        RuntimeResourceCollection project = context.getProjectManager().find(projectName).orElse(null);

        if (project != null && project.isEnabled()) return scheduledExecutionsByReport.entrySet().stream().filter(isCorrectProject.and(hasActiveSchedule)).count();
        else return 0L;
    }

    public void setScheduledRuns(@Nonnull Resource resource) {
        // This replaces any earlier schedules for the resource. An unreadable resource, or one with
        // no schedule list, still gets an entry, with an empty list.
        scheduledExecutionsByReport.put(resource.getResourceId(), getReportSchedules(resource));

    }

    @Nonnull
    private List<ReportSchedule> getReportSchedules(@Nonnull Resource resource) {
        // A resource without data makes orElseThrow raise NoSuchElementException. That exception
        // and any deserialization failure are logged, and the resource falls through to the empty
        // list.
        XMLDeserializer deserializer = context.createDeserializer();

        ReportResource reportResource = null;
        try {
            reportResource = (ReportResource) XMLDeserializer.deserialize(deserializer,
                    resource.getData().orElseThrow().getBytes(), log.getLogger());
        }
        catch (SerializationException | NoSuchElementException e) {
            log.warnf("Exception deserializing resource", e);
        }

        // The resource's own schedule list is returned as-is, not copied. Collections.emptyList is
        // immutable.
        if (reportResource != null && reportResource.getSchedules() != null) {
            return reportResource.getSchedules();
        }

        return Collections.emptyList();
    }

    /**
     * Matches project names case-insensitively. Removing through the key set's iterator removes
     * the map entry. The report's last-run and last-scheduled-run records are dropped too, so
     * getLastExecution and its siblings then report nothing for it.
     */
    public void removeScheduledRuns(String projectName) {
        Set<ResourceId> keySet = scheduledExecutionsByReport.keySet();
        for (Iterator<ResourceId> it = keySet.iterator(); it.hasNext();) {
            ResourceId resourceId = it.next();
            if (StringUtils.equalsIgnoreCase(resourceId.getResourceCollectionName(), projectName)) {
                it.remove();
                lastScheduledExecutionByReport.remove(resourceId);
                lastExecutionByReport.remove(resourceId);
            }
        }
    }

    /**
     * Unlike the project-wide overload, this removes only the schedule list and keeps the report's
     * last-run records.
     */
    public void removeScheduledRuns(@Nonnull ResourceId id) {
        scheduledExecutionsByReport.remove(id);
    }


    // ------------------------------------------------------- Audit -------------------------------------------------

    private static void audit(GatewayContext context, String projectName, ReportExecutionContext reportExecutionContext) {

        // Nothing is audited when the project has no audit profile.
        AuditProfile audit = context.getAuditManager().getProfileForProject(projectName);
        if (audit != null) {
            // When no audit context is present, AuditContext.unknown(0) is used. Its actor is then
            // compared with "Unknown" below.
            AuditContext auditContext = context.getAuditManager().getAuditContext().orElseGet(AuditContext.unknown(0));

            String reportName = reportExecutionContext.getReportPath();

            String auditErrorString;
            // Failures are joined with trailing spaces. For example, failures "Email" and "Save"
            // give "Failed Action - Email Save " and status BAD; with no failures the value is
            // empty and the status is GOOD.
            if (!reportExecutionContext.getActionFailures().isEmpty()) {
                StringBuilder actionErrorBuilder = new StringBuilder(120);
                actionErrorBuilder.append("Failed Action - ");
                for (String failure : reportExecutionContext.getActionFailures()) {
                    actionErrorBuilder.append(failure).append(" ");
                }
                auditErrorString = actionErrorBuilder.toString();
            }
            else {
                auditErrorString = StringUtils.EMPTY;
            }

            AuditStatus auditStatus = TypeUtilities.isNullOrEmpty(auditErrorString) ? AuditStatus.GOOD : AuditStatus.BAD;

            String actor;
            int scope;
            // A run with no known actor is recorded as "Scheduled Report" with context scope 1.
            // Otherwise the actor and scope come from the current audit context.
            if (auditContext.getActor().equals("Unknown")) {
                actor = "Scheduled Report";
                scope = 1;
            }
            else {
                actor = auditContext.getActor();
                scope = auditContext.getScope();
            }
            // The originating system is the audit context's path with a project segment for this
            // report's project appended.
            String qualifiedPath = auditContext.getPath().extend("project", projectName).toString();
            AuditRecord record = auditContext.toRecordBuilder()
                    .setAction(AuditAction.ReportExecute.toString())
                    .setActionTarget(reportName)
                    .setActionValue(auditErrorString)
                    .setActor(actor)
                    .setOriginatingSystem(qualifiedPath)
                    .setOriginatingContext(scope)
                    .setStatusCode(auditStatus.getRawValue())
                    .build();

            // Audit failures are logged under the Actions.Audit logger and not rethrown, so a
            // failing audit profile does not break finish.
            try {
                audit.audit(record);
            }
            catch (Exception ex) {
                ReportingModule.getLogger("Actions.Audit").warn("Error auditing: " + record, ex);
            }
        }

    }


    /**
     * Lookups succeed only if this key equals the keys stored by finish and setScheduledRuns, so
     * the project name and path must match those exactly as ResourceId compares them.
     */
    private static ResourceId getResourceId(String projectName, String reportPath) {
        return new ResourceId(projectName, ReportResource.RESOURCE_TYPE, reportPath);
    }



}
