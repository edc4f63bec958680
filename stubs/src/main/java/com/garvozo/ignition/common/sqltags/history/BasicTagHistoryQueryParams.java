// Stand-in for the host platform's tag history query parameters.
package com.garvozo.ignition.common.sqltags.history;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.common.util.TimeUnits;

import java.util.Date;
import java.util.List;

public class BasicTagHistoryQueryParams {

    private final List<QualifiedPath> paths;
    private final Date startDate;
    private final Date endDate;
    private final int returnSize;
    private final int intervalTime;
    private final TimeUnits intervalUnits;
    private final Aggregate aggregate;
    private final ReturnFormat returnFormat;
    private final List<String> aliases;
    private final List<Aggregate> columnAggregates;

    /**
     * {@code returnSize}: -1 every change, 0 every stored value, n values spread evenly over the range.
     * {@code aliases} name the columns (for the Wide format with the timestamp column first);
     * {@code columnAggregates} are the aggregates of the Calculations format.
     */
    public BasicTagHistoryQueryParams(List<QualifiedPath> paths, Date startDate, Date endDate, int returnSize,
                                      Aggregate aggregate, ReturnFormat returnFormat, List<String> aliases,
                                      List<Aggregate> columnAggregates) {
        this(paths, startDate, endDate, returnSize, 0, null, aggregate, returnFormat, aliases, columnAggregates);
    }

    /** One value per interval of {@code intervalTime} {@code intervalUnits}. */
    public BasicTagHistoryQueryParams(List<QualifiedPath> paths, Date startDate, Date endDate, int intervalTime,
                                      TimeUnits intervalUnits, Aggregate aggregate, ReturnFormat returnFormat,
                                      List<String> aliases, List<Aggregate> columnAggregates) {
        this(paths, startDate, endDate, 0, intervalTime, intervalUnits, aggregate, returnFormat, aliases,
            columnAggregates);
    }

    private BasicTagHistoryQueryParams(List<QualifiedPath> paths, Date startDate, Date endDate, int returnSize,
                                       int intervalTime, TimeUnits intervalUnits, Aggregate aggregate,
                                       ReturnFormat returnFormat, List<String> aliases,
                                       List<Aggregate> columnAggregates) {
        this.paths = paths;
        this.startDate = startDate;
        this.endDate = endDate;
        this.returnSize = returnSize;
        this.intervalTime = intervalTime;
        this.intervalUnits = intervalUnits;
        this.aggregate = aggregate;
        this.returnFormat = returnFormat == null ? ReturnFormat.Wide : returnFormat;
        this.aliases = aliases;
        this.columnAggregates = columnAggregates;
    }

    public List<QualifiedPath> getPaths() {
        return paths;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public int getReturnSize() {
        return returnSize;
    }

    public int getIntervalTime() {
        return intervalTime;
    }

    /** Null unless the query asks for one value per interval. */
    public TimeUnits getIntervalUnits() {
        return intervalUnits;
    }

    public Aggregate getAggregate() {
        return aggregate;
    }

    public ReturnFormat getReturnFormat() {
        return returnFormat;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public List<Aggregate> getColumnAggregates() {
        return columnAggregates;
    }

    /**
     * Does nothing with the flags: this stub keeps no query flags and has no getter for them,
     * unlike the host platform's class, which stores them with the other query parameters.
     */
    public void setQueryFlags(Flags queryFlags) {
    }
}
