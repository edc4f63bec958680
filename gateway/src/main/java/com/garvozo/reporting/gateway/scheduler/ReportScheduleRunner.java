/*
 * Keeps cron4j schedules in step with a project's report resources. On startup or update it reads
 * each report resource, deserializes it, and registers one ReportSchedulerTask for each enabled
 * schedule that has actions and a valid cron pattern. Each schedule id returned by the Scheduler
 * is stored under the resource's ProjectResourceId in schedulesByResource. deschedule, update and
 * shutdown all use this shared map to remove exactly those schedules later. The update methods
 * deschedule first and then add again, so old ids are dropped before new ones are stored.
 */
package com.garvozo.reporting.gateway.scheduler;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.ProjectInvalidException;
import com.garvozo.ignition.common.project.ProjectNotFoundException;
import com.garvozo.ignition.common.project.RuntimeProject;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.common.resource.ReportSchedule;
import com.garvozo.reporting.common.resource.distribution.AbstractReportActionConfig;

import it.sauronsoftware.cron4j.Scheduler;
import it.sauronsoftware.cron4j.SchedulingPattern;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.MDC;

public class ReportScheduleRunner {

    private final GatewayContext context;
    private final String projectName;
    private final LoggerEx log;
    private final Scheduler scheduler;
    /**
     * Maps each report resource to the cron4j ids registered for it. A resource with several
     * enabled schedules holds several ids, and ids leave this map at the same moment they are
     * descheduled.
     */
    private final Multimap<ProjectResourceId, String> schedulesByResource = ArrayListMultimap.create();

    public ReportScheduleRunner(GatewayContext context, String projectName, Scheduler scheduler) {
        this.context = context;
        this.projectName = projectName;
        this.scheduler = scheduler;
        this.log = LogUtil.getLogger("reporting.Schedule");
    }

    /**
     * Loads schedules for the project name given at construction.
     */
    public void startup() {
        startup(projectName);
    }

    public void startup(List<Resource> resources) {
        startup();
    }

    public void startup(String projectName) {
        // Tags this runner's log output with the project name.
        log.setIdentObject(projectName);

        // One deserializer is created and reused for every resource in the loop.
        XMLDeserializer deserializer = context.createDeserializer();

        // getProject returns null when the project is missing or fails validation, and then
        // nothing is scheduled.
        Project proj = getProject();
        if (proj != null) {
            Collection<ProjectResource> resources = proj.getResourcesOfType(ReportResource.RESOURCE_TYPE);
            if (resources != null) {
                for (ProjectResource resource : resources) {
                    addSchedulesFromResource(resource.getFolderPath(), resource, deserializer);
                }
            }
        }
    }


    /**
     * Deserializes one report resource and schedules its enabled schedules. A schedule with no
     * actions, or with a cron pattern that cron4j rejects, is logged and skipped. A
     * SerializationException is logged rather than thrown, so one bad report does not stop the
     * caller's loop over the other resources.
     */
    private void addSchedulesFromResource(String resourcePath, ProjectResource resource, XMLDeserializer deserializer) {
        try {
            // These MDC keys are removed in the finally block, so they do not stay on later log
            // lines from the same thread.
            MDC.put("project-name", resource.getProjectName());
            MDC.put("report-path", resourcePath);

            // Deserialize the ReportResource
            ReportResource reportResource = (ReportResource) XMLDeserializer.deserialize(deserializer, resource.getData(), log.getLoggerSLF4J());

            if (reportResource == null) {
                log.warnf("Report '%s' deserialization did not return an object", resource.getResourceName());
                return;
            }

            if (reportResource.getSchedules() == null) {
                return; // Perfectly acceptable condition!
            }

            // Disabled schedules are filtered out here, before the action and cron checks run.
            reportResource.getSchedules().stream()
                          .filter(ReportSchedule::isEnabled)
                          .forEach(reportScheduleConfig -> {
                              // no actions, don't schedule it
                              List<AbstractReportActionConfig> actions = reportScheduleConfig.getReportActionConfigs();
                              String cron = reportScheduleConfig.getCron();
                              // The action check comes first, so a schedule with no actions is
                              // reported for that reason even if its cron pattern is also invalid.
                              if (actions == null || actions.isEmpty()) {
                                  log.warnf("Schedule [%s] for report %s will not be scheduled because it has no actions configured.", cron, resourcePath);
                              } else if (!SchedulingPattern.validate(cron)) {
                                  log.warnf("Schedule [%s] for report %s will not be scheduled because it has an invalid CRON schedule.", cron, resourcePath);
                              } else {
                                  // set up our task, and schedule it.
                                  ReportSchedulerTask reportSchedulerTask = new ReportSchedulerTask(context, projectName, reportResource, reportScheduleConfig, resource.getResourceName(), resourcePath);
                                  // Marks the task as cron-driven; run() copies this flag into the
                                  // execution context.
                                  reportSchedulerTask.setIsScheduledTask(true);
                                  // The id returned by cron4j is the only handle for removing this
                                  // job later, which is why it is stored straight away.
                                  String scheduleId = scheduler.schedule(cron, reportSchedulerTask);
                                  schedulesByResource.put(resource.getResourceId(), scheduleId);

                                  log.debugf("Scheduled report \"%s\" [cron=\"%s\", resourceId=%s, scheduleId=%s]", resourcePath, cron, resource.getResourceId(), scheduleId);
                              }
                          });
        } catch (SerializationException e) {
            log.warnf("Could not deserialize report %s", resource.getResourceName(), e);
        } finally {
            MDC.remove("project-name");
            MDC.remove("report-path");
        }
    }

    /**
     * Deschedules every id this runner registered and empties the map; when the map is already
     * empty, nothing is logged or called.
     */
    public void shutdown() {
        if (!schedulesByResource.isEmpty()) {
            log.debugf("Shutting down. Descheduling: %s", StringUtils.join(schedulesByResource.values()));
            schedulesByResource.values().forEach(scheduler::deschedule);
            schedulesByResource.clear();
        }
    }

    /**
     * Guava's removeAll returns the removed ids and leaves the key absent. For an unknown id it
     * returns an empty collection, so nothing is descheduled.
     */
    public void deschedule(ResourceId resourceId) {
        Collection<String> scheduledIds = schedulesByResource.removeAll(resourceId);
        if (scheduledIds != null && !scheduledIds.isEmpty()) {
            log.debugf("De-scheduling report. Resource id=%s, schedule id=%s", resourceId, StringUtils.join(scheduledIds));
            scheduledIds.forEach(scheduler::deschedule);
        }
    }

    /**
     * Rebuilds the schedules for a whole project. A null or empty name is ignored; otherwise every
     * stored resource id from that project is descheduled, and then all of its report resources
     * are read again.
     */
    public void update(String projectName) {
        //delete all existing entries with the matching project name
        if (StringUtils.isEmpty(projectName)) {
            return;
        }
        // The matching keys are copied into a list first, because deschedule removes keys from the
        // multimap, and doing that while streaming over keySet would risk a
        // ConcurrentModificationException.
        List<ProjectResourceId> existing = schedulesByResource.keySet()
                                                              .stream()
                                                              .filter(resourceId -> projectName.equals(resourceId.getProjectName()))
                                                              .collect(Collectors.toList());

        //drop all the schedules related to the updated project.
        for (ProjectResourceId id : existing) {
            deschedule(id);
        }
        log.tracef("Existing reports descheduled for project %s", projectName);

        try {
            // A missing project becomes ProjectNotFoundException and an invalid one fails
            // validateOrThrow. Both end in the catch below at trace level, with the project's old
            // schedules already removed.
            RuntimeProject project = context.getProjectManager()
                                            .getProject(projectName, 7)
                                            .orElseThrow(() -> new ProjectNotFoundException(projectName))
                                            .validateOrThrow();
            // re-read in all the schedules for the given project.
            Collection<ProjectResource> resources = project.getResourcesOfType(ReportResource.RESOURCE_TYPE);

            if (resources.isEmpty()) {
                log.tracef("No reports found for project %s", projectName);
                return;
            }

            // The deserializer is only created once at least one report resource exists.
            XMLDeserializer deserializer = context.createDeserializer();
            for (ProjectResource resource : resources) {
                addSchedulesFromResource(resource.getFolderPath(), resource, deserializer);
            }
        } catch (Exception e) {
            log.tracef("Project %s not available", projectName, e);
        }

    }

    /**
     * Replaces the schedules of a single resource. Its old ids are descheduled before re-adding,
     * so the resource does not end up with duplicate jobs.
     */
    public void update(ProjectResource resource) {
        deschedule(resource.getResourceId());
        XMLDeserializer deserializer = context.createDeserializer();
        addSchedulesFromResource(resource.getFolderPath(), resource, deserializer);
    }

    /**
     * A generic Resource triggers a full project rebuild, using its resource collection name as
     * the project name.
     */
    public void update(Resource resource) {
        update(resource.getResourceId().getResourceCollectionName());
    }

    /**
     * Fetches and validates this runner's project, turning both not-found and invalid into null
     * for startup.
     */
    private Project getProject() {
        try {
            return context.getProjectManager()
                          .getProject(projectName, 1)
                          .orElseThrow(() -> new ProjectNotFoundException(projectName))
                          .validateOrThrow();
        } catch (ProjectInvalidException | ProjectNotFoundException e) {
            return null;
        }
    }

}
