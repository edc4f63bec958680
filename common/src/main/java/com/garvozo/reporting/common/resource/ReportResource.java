/*
 * Gathers what is stored for one report as a mutable bean: title, description, page template, data
 * configuration, schedules and a preview image. The data configuration and schedule list start
 * non-null and empty, while title, template, snapshot and description stay null until set. Getters
 * return the held objects themselves, so edits through them change this resource without a setter
 * call.
 */
package com.garvozo.reporting.common.resource;

import com.garvozo.ignition.common.resourcecollection.ResourceType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A report as stored in a project: its title, page template, data configuration and schedules.
 */
public class ReportResource implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The resource type under which reports are kept in a project, one shared instance for every
     * report resource.
     */
    public static final ResourceType RESOURCE_TYPE = new ResourceType("com.garvozo.reporting", "reports");

    private String title;
    private PageTemplate template;
    private ReportDataConfiguration dataConfig = new ReportDataConfiguration();
    private List<ReportSchedule> schedules = new ArrayList<>();
    /**
     * Raw image bytes held as given: the setter and getter pass the same array along, so a caller
     * changing it after setting also changes this resource.
     */
    private byte[] snapshot;
    private String description;

    public ReportResource() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public PageTemplate getTemplate() {
        return template;
    }

    public void setTemplate(PageTemplate template) {
        this.template = template;
    }

    public ReportDataConfiguration getDataConfig() {
        return dataConfig;
    }

    public void setDataConfig(ReportDataConfiguration dataConfig) {
        this.dataConfig = dataConfig;
    }

    public List<ReportSchedule> getSchedules() {
        return schedules;
    }

    public void setSchedules(List<ReportSchedule> schedules) {
        this.schedules = schedules;
    }

    /** A PNG image of the first page, as last previewed in the designer; null if none. */
    public byte[] getSnapshot() {
        return snapshot;
    }

    public void setSnapshot(byte[] snapshot) {
        this.snapshot = snapshot;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
