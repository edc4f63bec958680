/*
 * Holds the settings of a tag history query as plain bean fields: the tags with their aliases, a
 * range given either by start and end expressions or by a most-recent span, a return mode with its
 * row count or interval, the aggregation and return format, a row cap, and three boolean options
 * that start false. Fields for every mode are kept side by side, so changing a mode leaves the
 * other modes' values in place. Its type id is registered in QueryReportDataObject for reading the
 * JSON form.
 */
package com.garvozo.reporting.common.data.query;

import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.sqltags.history.ReturnFormat;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.reporting.common.api.QueryConfig;
import com.garvozo.reporting.common.data.TagPathAliasObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A tag history query: the tags, a date range (fixed start/end expressions, or the most recent span up to now),
 * how many rows to return and how values are aggregated.
 */
public class TagHistQueryConfig implements QueryConfig {

    private static final long serialVersionUID = 1L;

    public enum RangeMode {
        Historical, Realtime
    }

    /** OnChange: every change; Natural: all stored values; Fixed: a number of rows; Interval: one row per interval. */
    public enum ReturnMode {
        OnChange, Natural, Fixed, Interval
    }

    private List<TagPathAliasObject> selectedTags = new ArrayList<>();
    /**
     * Historical uses startDate and endDate; Realtime uses mostRecent, counted in durationUnits,
     * which default to hours.
     */
    private RangeMode rangeMode = RangeMode.Historical;
    private String startDate;
    private String endDate;
    private String mostRecent;
    private TimeUnits durationUnits = TimeUnits.HOUR;
    /**
     * Natural by default; fixedSampleSize goes with Fixed, and intervalTime with intervalUnits
     * goes with Interval.
     */
    private ReturnMode returnMode = ReturnMode.Natural;
    /**
     * Held as text rather than an int; nothing here checks that it parses as a number.
     */
    private String fixedSampleSize;
    private String intervalTime;
    /**
     * Minutes by default, set apart from durationUnits, which default to hours; e.g. intervalTime
     * 15 with MIN asks for one row per 15 minutes.
     */
    private TimeUnits intervalUnits = TimeUnits.MIN;
    private AggregationMode aggregationMode = AggregationMode.Average;
    private ReturnFormat returnFormat = ReturnFormat.Wide;
    /**
     * The cap starts on at 100 rows, the same default the SQL and named query configs use; nothing
     * here rejects zero or a negative limit.
     */
    private boolean useSampleLimit = true;
    private int sampleLimit = 100;
    /**
     * These three options start false, so none applies unless set.
     */
    private boolean ignoreBadQuality;
    private boolean preventInterpolation;
    private boolean avoidValidation;

    public TagHistQueryConfig() {
    }

    @Override
    public String getQueryTypeId() {
        // Key under which QueryReportDataObject finds this class; stored JSON names it, so it must
        // not change.
        return "com.ia.reporting.taghistorian-data-type";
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

    public ReturnMode getReturnMode() {
        return returnMode;
    }

    public void setReturnMode(ReturnMode returnMode) {
        this.returnMode = returnMode;
    }

    public String getFixedSampleSize() {
        return fixedSampleSize;
    }

    public void setFixedSampleSize(String fixedSampleSize) {
        this.fixedSampleSize = fixedSampleSize;
    }

    public String getIntervalTime() {
        return intervalTime;
    }

    public void setIntervalTime(String intervalTime) {
        this.intervalTime = intervalTime;
    }

    public TimeUnits getIntervalUnits() {
        return intervalUnits;
    }

    public void setIntervalUnits(TimeUnits intervalUnits) {
        this.intervalUnits = intervalUnits;
    }

    public AggregationMode getAggregationMode() {
        return aggregationMode;
    }

    public void setAggregationMode(AggregationMode aggregationMode) {
        this.aggregationMode = aggregationMode;
    }

    public ReturnFormat getReturnFormat() {
        return returnFormat;
    }

    public void setReturnFormat(ReturnFormat returnFormat) {
        this.returnFormat = returnFormat;
    }

    public boolean isUseSampleLimit() {
        return useSampleLimit;
    }

    public void setUseSampleLimit(boolean useSampleLimit) {
        this.useSampleLimit = useSampleLimit;
    }

    public int getSampleLimit() {
        return sampleLimit;
    }

    public void setSampleLimit(int sampleLimit) {
        this.sampleLimit = sampleLimit;
    }

    public boolean isIgnoreBadQuality() {
        return ignoreBadQuality;
    }

    public void setIgnoreBadQuality(boolean ignoreBadQuality) {
        this.ignoreBadQuality = ignoreBadQuality;
    }

    public boolean isPreventInterpolation() {
        return preventInterpolation;
    }

    public void setPreventInterpolation(boolean preventInterpolation) {
        this.preventInterpolation = preventInterpolation;
    }

    public boolean isAvoidValidation() {
        return avoidValidation;
    }

    public void setAvoidValidation(boolean avoidValidation) {
        this.avoidValidation = avoidValidation;
    }

    @Override
    public String toString() {
        // Counts list entries, as TagCalculationQueryConfig does, so a tag selected twice counts
        // twice.
        return "Tag history query of " + selectedTags.size() + " tag(s)";
    }
}
