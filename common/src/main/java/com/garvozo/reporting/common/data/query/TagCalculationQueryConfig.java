/*
 * Holds the settings of a tag calculation query: the tags with their column aliases, a range mode
 * choosing between start and end date expressions or a most-recent span counted in durationUnits,
 * and the list of aggregates to compute. Fields for both range modes are kept side by side, so
 * switching the mode leaves the other mode's values in place. Its type id is registered in
 * QueryReportDataObject, whose JSON reader turns each aggregate name into an AggregationMode.
 */
package com.garvozo.reporting.common.data.query;

import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.reporting.common.api.QueryConfig;
import com.garvozo.reporting.common.data.TagPathAliasObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A tag calculation query: the chosen aggregates of each tag over a date range (fixed start/end expressions,
 * or the most recent span up to now).
 */
public class TagCalculationQueryConfig implements QueryConfig {

    private static final long serialVersionUID = 1L;

    public enum RangeMode {
        Historical, Realtime
    }

    private List<TagPathAliasObject> selectedTags = new ArrayList<>();
    /**
     * Historical by default; startDate and endDate belong to it, while mostRecent and
     * durationUnits (hours unless set) belong to Realtime.
     */
    private RangeMode rangeMode = RangeMode.Historical;
    private String startDate;
    private String endDate;
    private String mostRecent;
    private TimeUnits durationUnits = TimeUnits.HOUR;
    /**
     * Declared as Aggregate, so JSON input goes through the Aggregate adapter in
     * QueryReportDataObject.fromJson, which accepts only AggregationMode constant names and throws
     * on any other.
     */
    private List<Aggregate> aggregationModes = new ArrayList<>();

    public TagCalculationQueryConfig() {
    }

    @Override
    public String getQueryTypeId() {
        // Key under which QueryReportDataObject finds this class; stored JSON names it, so it must
        // not change.
        return "com.ia.reporting.tagcalc-data-type";
    }

    public List<TagPathAliasObject> getSelectedTags() {
        return selectedTags;
    }

    public void setSelectedTags(List<TagPathAliasObject> selectedTags) {
        this.selectedTags = selectedTags;
    }

    public RangeMode getRangeMode() {
        return rangeMode;
    }

    public void setRangeMode(RangeMode rangeMode) {
        this.rangeMode = rangeMode;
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

    public String getMostRecent() {
        return mostRecent;
    }

    public void setMostRecent(String mostRecent) {
        this.mostRecent = mostRecent;
    }

    public TimeUnits getDurationUnits() {
        return durationUnits;
    }

    public void setDurationUnits(TimeUnits durationUnits) {
        this.durationUnits = durationUnits;
    }

    public List<Aggregate> getAggregationModes() {
        return aggregationModes;
    }

    public void setAggregationModes(List<Aggregate> aggregationModes) {
        this.aggregationModes = aggregationModes;
    }

    @Override
    public String toString() {
        // Counts list entries, so a tag selected twice counts twice.
        return "Tag calculation query of " + selectedTags.size() + " tag(s)";
    }
}
