package com.garvozo.reporting.common.resource;

import com.garvozo.reporting.common.resource.distribution.AbstractReportActionConfig;

import org.apache.commons.lang3.SerializationUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * When a report runs by itself (a cron4j pattern), with which parameter values, and what is done with the result.
 */
public class ReportSchedule implements Serializable {

    private static final long serialVersionUID = 1L;

    /** A new schedule runs daily at midnight, the pattern the designer's schedule editor shows for it. */
    private String cron = "0 0 * * *";
    private boolean enabled = true;
    private List<AbstractReportActionConfig> reportActionConfigs = new ArrayList<>();
    private Map<String, ScheduleParameter> scheduleParameterMap = new HashMap<>();

    public ReportSchedule() {
    }

    /** A distinct copy: the actions and parameter values are copied too. */
    public ReportSchedule(ReportSchedule other) {
        this.cron = other.cron;
        this.enabled = other.enabled;
        for (AbstractReportActionConfig action : other.reportActionConfigs) {
            reportActionConfigs.add(SerializationUtils.clone(action));
        }
        other.scheduleParameterMap.forEach((name, value) ->
            scheduleParameterMap.put(name, new ScheduleParameter(value.getValue(), value.isUseValue())));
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

    /** Equal when cron, enabled flag, parameter values and actions (compared by their serialized form) match. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ReportSchedule other) || enabled != other.enabled || !Objects.equals(cron, other.cron)
            || !Objects.equals(scheduleParameterMap, other.scheduleParameterMap)
            || reportActionConfigs.size() != other.reportActionConfigs.size()) {
            return false;
        }
        for (int i = 0; i < reportActionConfigs.size(); i++) {
            if (!Arrays.equals(SerializationUtils.serialize(reportActionConfigs.get(i)),
                               SerializationUtils.serialize(other.reportActionConfigs.get(i)))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(cron, enabled, scheduleParameterMap, reportActionConfigs.size());
    }
}
