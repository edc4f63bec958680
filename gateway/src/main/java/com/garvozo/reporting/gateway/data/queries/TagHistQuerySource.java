/*
 * Runs a tag history query that returns tag values over a time range, either for a whole report or
 * once per parent row through a sub-query transaction. After tag paths are processed, the date
 * range comes either from historical start and end expressions or from a most-recent window ending
 * now. The return mode then chooses how results are sampled: on change, natural, a fixed count or
 * a fixed interval. Parse failures end the query with the empty streaming dataset and a warning.
 * The chosen settings, the flags and the single aggregation mode go into history query parameters,
 * which the project's tag history manager uses to fill the dataset.
 */
package com.garvozo.reporting.gateway.data.queries;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.sqltags.history.BasicTagHistoryQueryParams;
import com.garvozo.ignition.common.sqltags.history.ReturnFormat;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.gateway.datasource.BasicStreamingDataset;
import com.garvozo.ignition.gateway.expressions.AbstractMultiLevelExpressionParseContext;
import com.garvozo.reporting.common.api.QueryResults;
import com.garvozo.reporting.common.data.query.TagHistQueryConfig;
import com.garvozo.reporting.gateway.ReportDataExpressionParseContext;
import com.garvozo.reporting.gateway.api.QuerySource;
import com.garvozo.reporting.gateway.api.ReportExecutionContext;
import com.garvozo.reporting.gateway.util.ExpressionUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.MDC;

public class TagHistQuerySource extends AbstractTagQuerySource implements QuerySource<TagHistQueryConfig> {

    @Override
    public String getId() {
        return "com.ia.reporting.taghistorian-data-type";
    }


    @Override
    public Dataset query(ReportExecutionContext execContext, TagHistQueryConfig queryConfig, Map<String, Object > extraConfigs) throws Exception {

        ReportDataExpressionParseContext parseContext = new ReportDataExpressionParseContext(execContext);

        return executeQuery(execContext, queryConfig, parseContext);
    }

    /**
     * Used by both query and Tx; the parse context passed in decides what references in the date,
     * sample size and interval expressions resolve to. The report and project MDC keys stay set
     * for the whole call and are removed in finally.
     */
    private Dataset executeQuery(ReportExecutionContext execContext, TagHistQueryConfig queryConfig, AbstractMultiLevelExpressionParseContext parseContext) throws Exception {

        final ReportExecutionContext.ReportLoggerEx log = execContext.getLog();

        MDC.put("project-name", execContext.getProjectName());
        MDC.put("report-path", execContext.getReportPath());
        try {

        final BasicStreamingDataset streamingDataset = new BasicStreamingDataset();

        // Passes true where the calculation source passes false. It runs before the paths and
        // aliases fields of the enclosing source are read below.
        processTagPaths(queryConfig.getSelectedTags(), true, execContext, parseContext,log);

        Date startDate = null;
        Date endDate;

       TagHistQueryConfig.RangeMode rangeMode = queryConfig.getRangeMode();
        if (TagHistQueryConfig.RangeMode.Historical == rangeMode) {
            startDate = (Date) ExpressionUtil.parseExp(queryConfig.getStartDate(),parseContext,execContext);
            endDate = (Date) ExpressionUtil.parseExp(queryConfig.getEndDate(),parseContext,execContext);

            // A missing end date is only logged here, with different wording for a blank field and
            // for one that cannot be parsed. The query goes on until the end-date check after the
            // return-mode switch, so a bad start date on the same run is reported too.
            if (endDate == null) {
                String endParam = queryConfig.getEndDate();
                String msg;
                if(StringUtils.isBlank(endParam)) {
                    msg = "Ending date %s for tag history in report %s was blank.";
                } else {
                    msg = "Ending date %s for tag history in report %s could not be parsed as a date.";

                }
                log.warnf(msg,endParam,execContext.getReportPath());
            }
            if (startDate == null) {
                log.warnf("Using Historical date range, but could not parse %s in Start Date field.", queryConfig.getStartDate());

                MDC.remove("project-name");
                MDC.remove("report-path");
                return streamingDataset;
            }
        } else {
            endDate = new Date();
            Integer mostRecent = ExpressionUtil.parseIntExp(queryConfig.getMostRecent(),parseContext,execContext);
            TimeUnits durationUnits = queryConfig.getDurationUnits();

            if (mostRecent == null) {
                log.warnf("Using Realtime date range, but could not parse %s in Most Recent field.", queryConfig.getMostRecent());

                MDC.remove("project-name");
                MDC.remove("report-path");
                return streamingDataset;
            }

            startDate = durationUnits.before(endDate,mostRecent);
            log.debugf("Start date set to %s, end date is %s",startDate,endDate);
        }

        TagHistQueryConfig.ReturnMode returnMode = queryConfig.getReturnMode();
        // Starts unbounded and, in a limited sample run, drops to the sample limit; the return
        // mode below may replace this value.
        int returnSize = Integer.MAX_VALUE;

        //Limit sample size to at most the sample limit
		if(execContext.isSample() && queryConfig.isUseSampleLimit()) {
			returnSize = queryConfig.getSampleLimit();
		}

        TimeUnits intervalUnits = null;
        Integer intervalTime = null;

        // Return size by mode: OnChange uses -1. Natural uses 0 unless a sample limit applies, in
        // which case the limit stays. Fixed takes the smaller of the current size and the parsed
        // count; for example, a sample limit of 100 with a fixed size of 500 gives 100, while a
        // non-sample run gives 500. Interval ignores the size and needs an interval that parses.
        switch (returnMode) {
            case OnChange:
                returnSize = -1;
                break;
            case Natural:
	            if(!(execContext.isSample() && queryConfig.isUseSampleLimit())) {
                    returnSize = 0; // Return all results, limiting is handled before this
	            }
                break;
            case Fixed:
                Integer fixedSampleSize = ExpressionUtil.parseIntExp(queryConfig.getFixedSampleSize(),parseContext,execContext);

	            // A fixed size that cannot be parsed leaves the size as set above, either
	            // unbounded or the sample limit.
	            if(fixedSampleSize != null) {
	                returnSize = Math.min(returnSize, fixedSampleSize);
                }
                break;
            case Interval:
            default:
                intervalUnits = queryConfig.getIntervalUnits();
                intervalTime = ExpressionUtil.parseIntExp(queryConfig.getIntervalTime(),parseContext,execContext);

                if (intervalTime == null) {
                    log.warnf("Using Interval sample size, but could not parse interval %s", queryConfig.getIntervalTime());

                    MDC.remove("project-name");
                    MDC.remove("report-path");
                    return streamingDataset;
                }

                break;
        }

        // Only the historical branch can reach this point with no end date, since the realtime
        // branch always sets the end to now.
        if (endDate == null) {
            log.warn("Could not set ending date for tag history query.");

            MDC.remove("project-name");
            MDC.remove("report-path");
            return streamingDataset;
        }


        AggregationMode aggregationMode = queryConfig.getAggregationMode();

        ReturnFormat returnFormat = queryConfig.getReturnFormat();


        // Each config option sets one flag bit; the flags are attached to the parameters after
        // those are built.
        Flags queryFlags = new Flags();
        queryFlags.setFlag(64, queryConfig.isIgnoreBadQuality());
        queryFlags.setFlag(8, queryConfig.isPreventInterpolation());
        queryFlags.setFlag(4, queryConfig.isAvoidValidation());

        List<Aggregate> colAggModes = new ArrayList<Aggregate>(1);
        colAggModes.add(aggregationMode);

        // Copies the paths into a new list, so the parameters hold their own list rather than the
        // shared field.
        List<QualifiedPath> queryPaths = new ArrayList<QualifiedPath>(paths);

        BasicTagHistoryQueryParams params;


        // Interval mode passes the interval length and units with a single aggregation mode and no
        // column aggregates. Every other mode passes the return size, with the same mode used both
        // as the single aggregate and as a one-item column list.
        if(TagHistQueryConfig.ReturnMode.Interval == returnMode){
            params = new BasicTagHistoryQueryParams(
                    queryPaths,
                    startDate,
                    endDate,
                    intervalTime,
                    intervalUnits,
                    aggregationMode,
                    returnFormat,
                    aliases,
                    /*mutli col agg mode*/null
            );
        } else {
            params = new BasicTagHistoryQueryParams(
                    queryPaths,
                    startDate,
                    endDate,
                    returnSize,
                    /*singleAgg mode*/aggregationMode,
                    returnFormat,
                    aliases,
                    colAggModes
            );
        }
        params.setQueryFlags(queryFlags);

        execContext.getContext().getProjectManager().getProjectTagHistoryManager(execContext.getProjectName()).queryHistory(params, streamingDataset);

        return streamingDataset;
        } finally {
            MDC.remove("project-name");
            MDC.remove("report-path");
        }
    }



    @Override
    public SubQueryTransaction begin(ReportExecutionContext execContext, TagHistQueryConfig queryConfig, Map<String, Object > extraConfigs, QueryResults parent) throws Exception {
        // TODO: There is no actual 'transaction' here - just give back a dummy
        return new Tx(execContext, queryConfig, parent);
    }


    /**
     * Carries only the inputs. Each query call binds expressions to the given parent row, and
     * finish has nothing to close.
     */
    private class Tx implements SubQueryTransaction {

        private final ReportExecutionContext context;
        private final TagHistQueryConfig config;
        private final QueryResults parent;

        public Tx(ReportExecutionContext context, TagHistQueryConfig config, QueryResults parent) {
            this.context = context;
            this.config = config;
            this.parent = parent;
        }


        @Override
        public Dataset query(int parentRow) throws Exception {
            final SubqueryExpressionParseContext parseContext = new SubqueryExpressionParseContext(context, parent, parentRow);
            return executeQuery(context, config, parseContext);
        }

        @Override
        public void finish() throws Exception {

        }


    }


}
