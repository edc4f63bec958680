/*
 * Runs a tag history calculation query that reduces the selected tags to aggregate values over one
 * time range, either for a whole report or once per parent row. Tag paths are processed first.
 * Then a start and end date come either from historical expressions or from a most-recent window
 * ending now, and the project's tag history manager fills a streaming dataset. Any date that
 * cannot be worked out ends the query early, returning the empty dataset with a logged warning.
 * The sub-query transaction holds no resources and only swaps in a parse context bound to the
 * parent row.
 */
package com.garvozo.reporting.gateway.data.queries;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.BasicTagHistoryQueryParams;
import com.garvozo.ignition.common.sqltags.history.ReturnFormat;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.gateway.datasource.BasicStreamingDataset;
import com.garvozo.ignition.gateway.expressions.AbstractMultiLevelExpressionParseContext;
import com.garvozo.reporting.common.api.QueryResults;
import com.garvozo.reporting.common.data.query.TagCalculationQueryConfig;
import com.garvozo.reporting.gateway.ReportDataExpressionParseContext;
import com.garvozo.reporting.gateway.api.QuerySource;
import com.garvozo.reporting.gateway.api.ReportExecutionContext;
import com.garvozo.reporting.gateway.util.ExpressionUtil;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.MDC;

public class TagCalculationQuerySource extends AbstractTagQuerySource implements QuerySource<TagCalculationQueryConfig> {


    @Override
    public String getId() {
        return "com.ia.reporting.tagcalc-data-type";
    }


    @Override
    public Dataset query(ReportExecutionContext execContext, TagCalculationQueryConfig queryConfig, Map<String, Object> extraConfigs) throws Exception {

        ReportDataExpressionParseContext parseContext = new ReportDataExpressionParseContext(execContext);

        return executeQuery(execContext, queryConfig, parseContext);
    }


    @Override
    public SubQueryTransaction begin(ReportExecutionContext execContext, TagCalculationQueryConfig queryConfig, Map<String, Object> extraConfigs, QueryResults parent) throws Exception {
        return new Tx(execContext, queryConfig, parent);
    }

    /**
     * Used by both query and Tx; the parse context passed in decides what expression references in
     * the dates and tag paths resolve to. The MDC report and project keys are set for the call and
     * removed in finally on every exit path.
     */
    private Dataset executeQuery(ReportExecutionContext execContext, TagCalculationQueryConfig queryConfig, AbstractMultiLevelExpressionParseContext parseContext) throws Exception {

        final ReportExecutionContext.ReportLoggerEx log = execContext.getLog();
        MDC.put("report-path", execContext.getReportPath());
        MDC.put("project-name", execContext.getProjectName());
        try {

        final BasicStreamingDataset streamingDataset = new BasicStreamingDataset();
        // Runs before the query parameters read paths and aliases, which are fields of the
        // enclosing source shared by its query method and by every Tx made from it.
        processTagPaths(queryConfig.getSelectedTags(), false , execContext, parseContext,log);

        Date startDate;
        Date endDate;

        TagCalculationQueryConfig.RangeMode rangeMode = queryConfig.getRangeMode();
        if (TagCalculationQueryConfig.RangeMode.Historical == rangeMode) {
            startDate = (Date) ExpressionUtil.parseExp(queryConfig.getStartDate(), parseContext,execContext);
            endDate = (Date) ExpressionUtil.parseExp(queryConfig.getEndDate(),parseContext,execContext);

            if (startDate == null) {
                log.warnf("Using historical date range, but could not parse %s in Start field.", queryConfig.getStartDate());

                MDC.remove("report-path");
                MDC.remove("project-name");
                return streamingDataset;
            }

            if (endDate == null) {
                log.warnf("Using historical date range, but could not parse %s in End field.", queryConfig.getEndDate());

                MDC.remove("project-name");
                MDC.remove("report-path");
                return streamingDataset;
            }


            // Equal start and end dates pass; only a start strictly after the end is rejected.
            if (startDate.after(endDate)) {
                log.warnf("Using historical date range, but start time %s after end time %s",startDate,endDate);

                MDC.remove("project-name");
                MDC.remove("report-path");
                return streamingDataset;
            }
        } else {
            //RangeMode  = 'Realtime'
            endDate = new Date();
            Integer mostRecent = ExpressionUtil.parseIntExp(queryConfig.getMostRecent(),parseContext,execContext);
            TimeUnits durationUnits = queryConfig.getDurationUnits();

            if (mostRecent == null) {
                log.warnf("Using Realtime date range, but could not parse %s in Most Recent field.", queryConfig.getMostRecent());

                MDC.remove("project-name");
                MDC.remove("report-path");
                return streamingDataset;
            }

            // The start is computed from the moment already captured as the end, so both ends of
            // the window rest on a single clock reading.
            startDate = durationUnits.before(endDate,mostRecent);
        }

        log.debugf("Start date set to %s, end date is %s",startDate,endDate);

        List<Aggregate> aggregationMode = queryConfig.getAggregationModes();
        // A return size of 1 and the Calculations format are fixed here. The config's list of
        // aggregates goes in the last argument, while the single-aggregate slot is left null.
        ReturnFormat returnFormat = ReturnFormat.Calculations;
        int returnSize = 1;

        BasicTagHistoryQueryParams params = new BasicTagHistoryQueryParams(
                paths,
                startDate,
                endDate,
                returnSize,
                /*singleAgg mode*/null,
                returnFormat,
                aliases,
                aggregationMode);

        execContext.getContext().getProjectManager().getProjectTagHistoryManager(execContext.getProjectName()).queryHistory(params, streamingDataset);
        // Errors from the history query are only logged, and only when the message is not blank;
        // the dataset is returned either way.
        if(streamingDataset.getError() != null && StringUtils.isNotBlank(streamingDataset.getError().getMessage())){
            log.warnf("Tag calculation query had an error: %s",streamingDataset.getError().getMessage());
        }
        return streamingDataset;
        } finally {
            MDC.remove("project-name");
            MDC.remove("report-path");
        }
    }

    /**
     * Carries only the inputs needed for each row; it owns no connection, so finish has nothing to
     * release.
     */
    private class Tx implements SubQueryTransaction {

        private final ReportExecutionContext context;
        private final TagCalculationQueryConfig config;
        private final QueryResults parent;

        public Tx(ReportExecutionContext context, TagCalculationQueryConfig config, QueryResults parent) {
            this.context = context;
            this.config = config;
            this.parent = parent;
        }


        @Override
        public Dataset query(int parentRow) throws Exception {
            final SubqueryExpressionParseContext parseContext = new SubqueryExpressionParseContext(context, parent, parentRow);
            return executeQuery(context,config,parseContext);
        }

        @Override
        public void finish() throws Exception {

        }
    }
}
