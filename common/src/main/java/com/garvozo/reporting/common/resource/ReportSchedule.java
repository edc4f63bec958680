package com.garvozo.reporting.common.resource;

import com.garvozo.reporting.common.resource.distribution.AbstractReportActionConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * When a report runs by itself (a cron4j pattern), with which parameter values, and what is done with the result.
 */
public class ReportSchedule implements Serializable {

    private static final long serialVersionUID = 1L;

    private String cron;
    private boolean enabled = true;
    private List<AbstractReportActionConfig> reportActionConfigs = new ArrayList<>();
    private Map<String, ScheduleParameter> scheduleParameterMap = new HashMap<>();

    public ReportSchedule() {
    }

    public String getCron() {
        return cron;
    }

    public void setCron(String cron) {
        this.cron = cron;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public List<AbstractReportActionConfig> getReportActionConfigs() {
        return reportActionConfigs;
    }

    public void setReportActionConfigs(List<AbstractReportActionConfig> reportActionConfigs) {
        this.reportActionConfigs = reportActionConfigs;
    }

    /** Parameter name to its scheduled value. */
    public Map<String, ScheduleParameter> getScheduleParameterMap() {
        return scheduleParameterMap;
    }

    public void setScheduleParameterMap(Map<String, ScheduleParameter> scheduleParameterMap) {
        this.scheduleParameterMap = scheduleParameterMap;
    }
}
