/*
 * Holds the settings of an alarm query as plain bean fields: whether it reads live status or a
 * journal, the journal name, date and text filters, a priority range, and which event kinds to
 * include. Every field has a setter that stores the value as given; nothing here checks that the
 * start date comes before the end or that the minimum priority is at most the maximum. Its type id
 * is registered in QueryReportDataObject for reading the JSON form.
 */
package com.garvozo.reporting.common.data.query;

import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.reporting.common.api.QueryConfig;

/**
 * An alarm query: events of an alarm journal between two dates, or (query status) the live alarm status, filtered
 * by source, display path, provider, search text, priority and state. Dates and filters are expressions; a blank
 * journal name means the only journal there is.
 */
public class AlarmJournalQueryConfig implements QueryConfig {

    private static final long serialVersionUID = 1L;

    /**
     * False by default, so a new config reads a journal; when true, toString leaves the journal
     * name out.
     */
    private boolean queryStatus;
    private String journalName;
    private String startDate;
    private String endDate;
    private String sourceFilter;
    private String displayPathFilter;
    private String providerFilter;
    private String searchFilter;
    /**
     * System events start excluded, unlike the three event kinds below, which all start true.
     */
    private boolean systemEvents;
    /**
     * The range starts at the full span the AlarmPriority type reports, from lowest() to
     * highest().
     */
    private AlarmPriority minPriority = AlarmPriority.lowest();
    private AlarmPriority maxPriority = AlarmPriority.highest();
    private boolean acknowledgementEvents = true;
    private boolean clearedEvents = true;
    private boolean activeEvents = true;

    public AlarmJournalQueryConfig() {
    }

    @Override
    public String getQueryTypeId() {
        // Key under which QueryReportDataObject finds this class; stored JSON names it, so it must
        // not change.
        return "com.ia.reporting.alarmjournal-data-type";
    }

    public boolean isQueryStatus() {
        return queryStatus;
    }

    public void setQueryStatus(boolean queryStatus) {
        this.queryStatus = queryStatus;
    }

    public String getJournalName() {
        return journalName;
    }

    public void setJournalName(String journalName) {
        this.journalName = journalName;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getSourceFilter() {
        return sourceFilter;
    }

    public void setSourceFilter(String sourceFilter) {
        this.sourceFilter = sourceFilter;
    }

    public String getDisplayPathFilter() {
        return displayPathFilter;
    }

    public void setDisplayPathFilter(String displayPathFilter) {
        this.displayPathFilter = displayPathFilter;
    }

    public String getProviderFilter() {
        return providerFilter;
    }

    public void setProviderFilter(String providerFilter) {
        this.providerFilter = providerFilter;
    }

    public String getSearchFilter() {
        return searchFilter;
    }

    public void setSearchFilter(String searchFilter) {
        this.searchFilter = searchFilter;
    }

    public boolean isSystemEvents() {
        return systemEvents;
    }

    public void setSystemEvents(boolean systemEvents) {
        this.systemEvents = systemEvents;
    }

    public AlarmPriority getMinPriority() {
        return minPriority;
    }

    public void setMinPriority(AlarmPriority minPriority) {
        this.minPriority = minPriority;
    }

    public AlarmPriority getMaxPriority() {
        return maxPriority;
    }

    public void setMaxPriority(AlarmPriority maxPriority) {
        this.maxPriority = maxPriority;
    }

    public boolean isAcknowledgementEvents() {
        return acknowledgementEvents;
    }

    public void setAcknowledgementEvents(boolean acknowledgementEvents) {
        this.acknowledgementEvents = acknowledgementEvents;
    }

    public boolean isClearedEvents() {
        return clearedEvents;
    }

    public void setClearedEvents(boolean clearedEvents) {
        this.clearedEvents = clearedEvents;
    }

    public boolean isActiveEvents() {
        return activeEvents;
    }

    public void setActiveEvents(boolean activeEvents) {
        this.activeEvents = activeEvents;
    }

    @Override
    public String toString() {
        // A null journal name prints as "null" through string concatenation.
        return (queryStatus ? "Alarm status query" : "Alarm journal query " + journalName);
    }
}
