/*
 * Runs an alarm query for a report, against either the current alarm status or an alarm journal,
 * and returns each matching event as one dataset row. query and the per-row transaction both call
 * executeQuery, differing only in the expression parse context used to evaluate the configured
 * dates and filters. executeQuery builds an AlarmFilter from the config, adds an alarm state
 * condition, queries the gateway alarm manager, then maps every event onto one column per common
 * alarm property. The report path and project name sit in the logging MDC while each query runs.
 */
package com.garvozo.reporting.gateway.data.queries;

import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.AlarmFilterBuilder;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.alarming.AlarmState;
import com.garvozo.ignition.common.alarming.config.AlarmProperty;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResult;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResultImpl;
import com.garvozo.ignition.common.alarming.query.conditions.EnumCondition;
import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.util.DatasetBuilder;
import com.garvozo.ignition.gateway.expressions.AbstractMultiLevelExpressionParseContext;
import com.garvozo.reporting.common.api.QueryResults;
import com.garvozo.reporting.common.data.query.AlarmJournalQueryConfig;
import com.garvozo.reporting.gateway.ReportDataExpressionParseContext;
import com.garvozo.reporting.gateway.api.QuerySource;
import com.garvozo.reporting.gateway.api.ReportExecutionContext;
import com.garvozo.reporting.gateway.util.ExpressionUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.MDC;

/**
 * Queries the alarm journal or the current alarm status
 */
public class AlarmJournalQuerySource implements QuerySource<AlarmJournalQueryConfig> {

    /**
     * The column order of the result dataset follows the order of this array; the constructor
     * fills propertyNames and propertyTypes from it at the same indexes.
     */
    private static final AlarmProperty[] alarmProperties = CommonAlarmProperties.values();
    private final String[] propertyNames = new String[alarmProperties.length];
    private final Class[] propertyTypes = new Class[alarmProperties.length];

    public AlarmJournalQuerySource() {

        for (int index = 0; index < alarmProperties.length; index++) {
            propertyNames[index] = alarmProperties[index].getName();
            propertyTypes[index] = alarmProperties[index].getType();
        }
    }

    @Override
    public String getId() {
        return "com.ia.reporting.alarmjournal-data-type";
    }

    @Override
    public Dataset query(ReportExecutionContext execContext, AlarmJournalQueryConfig queryConfig, Map<String, Object> extraConfigs) throws Exception {
        ReportDataExpressionParseContext parseContext = new ReportDataExpressionParseContext(execContext);

        return executeQuery(execContext, queryConfig, parseContext);
    }

    @Nonnull
    private Dataset executeQuery(@Nonnull ReportExecutionContext execContext, @Nonnull  AlarmJournalQueryConfig queryConfig, AbstractMultiLevelExpressionParseContext parseContext) throws Exception{

        ReportExecutionContext.ReportLoggerEx log = execContext.getLog();
        MDC.put("report-path", execContext.getReportPath());
        MDC.put("project-name", execContext.getProjectName());
        try {

        // Used only to supply the dataset returned when a start or end date fails to evaluate.
        AlarmQueryResultImpl impl = new AlarmQueryResultImpl(true);

        AlarmFilterBuilder builder = new AlarmFilterBuilder();

        // Get the journal
        String journalName = "";
        // Status queries need no journal. For journal queries, a blank name falls back to the
        // single configured journal profile; with zero or several profiles, the query is abandoned
        // with an empty dataset.
        if (!queryConfig.isQueryStatus()) {
            journalName = queryConfig.getJournalName();
            if (StringUtils.isBlank(journalName)) {
                List<String> profiles = execContext.getContext().getAlarmManager().getAvailableJournalProfiles();
                if (profiles.size() != 1) {
                    if (profiles.size() == 0) {
                        log.warnf("In report %s, an alarm journal query was included but no alarm journal profiles found.", execContext.getReportPath());
                    } else {
                        log.warnf("In report %s, an alarm journal query uses the default journal, but more than one alarm journal profile exists.", execContext.getReportPath());
                    }

                    MDC.remove("report-path");
                    MDC.remove("project-name");
                    return new BasicDataset();
                } else {
                    journalName = profiles.get(0);
                    log.tracef("Using journal name %s", journalName);
                }
            }
        }

        // Both dates are evaluated as expressions and cast to Date; a null result for either ends
        // the query with an empty result, and betweenDates is never applied.
        Date startDate = (Date) ExpressionUtil.parseExp(queryConfig.getStartDate(), parseContext, execContext);
        Date endDate = (Date) ExpressionUtil.parseExp(queryConfig.getEndDate(), parseContext, execContext);

        if (startDate == null) {
            log.warnf("Could not parse start date field %s", queryConfig.getStartDate());

            MDC.remove("report-path");
            MDC.remove("project-name");
            return impl.getDataset();
        } else if (endDate == null) {
            log.warnf("Could not parse end date field %s", queryConfig.getEndDate());

            MDC.remove("report-path");
            MDC.remove("project-name");
            return impl.getDataset();
        } else {
            builder.betweenDates(startDate, endDate);
        }

        builder.includeSystem(queryConfig.isSystemEvents());


        // Each filter is a comma-separated list after evaluation, so "a,b" becomes two entries; a
        // blank filter is not applied at all.
        String sourceFilter = (String) ExpressionUtil.parseExp(queryConfig.getSourceFilter(), parseContext, execContext);
        if (StringUtils.isNotBlank(sourceFilter)) {
            log.tracef("Using source filter %s", sourceFilter);
            String[] filterStrings = StringUtils.split(sourceFilter, ',');
            builder.sourceFilter(filterStrings);
        }


        String displayFilter = (String) ExpressionUtil.parseExp(queryConfig.getDisplayPathFilter(), parseContext, execContext);
        if (StringUtils.isNotBlank(displayFilter)) {
            log.tracef("Using display filter %s", displayFilter);
            String[] filterStrings = StringUtils.split(displayFilter, ',');
            builder.displayPathFilter(filterStrings);
        }


        String providerFilter = (String) ExpressionUtil.parseExp(queryConfig.getProviderFilter(), parseContext, execContext);
        if (StringUtils.isNotBlank(providerFilter)) {
            log.tracef("Using provider filter %s", providerFilter);
            String[] filterStrings = StringUtils.split(providerFilter, ',');
            // Replace any "." entry with the project's default tag provider
            if(filterStrings != null) {
                // The project's default SQL tags provider name replaces each entry that is a lone
                // dot after trimming, so a filter of ".,site" becomes the default provider name
                // followed by site.
                GlobalProps props = execContext.getContext().getProjectManager().getProjectProps(execContext.getProjectName());
                String defaultSqlTagsProviderName = props.getDefaultSQLTagsProviderName();
                for(int i = 0; i < filterStrings.length; i++) {
                    if(".".equals(filterStrings[i].trim())) {
                        filterStrings[i] = defaultSqlTagsProviderName;
                    }
                }
            }

            builder.providerFilter(filterStrings);
        }


        String searchFilter = (String) ExpressionUtil.parseExp(queryConfig.getSearchFilter(), parseContext, execContext);
        if (StringUtils.isNotBlank(searchFilter)) {
            log.tracef("Using search filter %s", searchFilter);
            String[] filterStrings = StringUtils.split(searchFilter, ',');
            if(filterStrings != null) {
                List<Path> paths = new ArrayList<>(filterStrings.length);
                // Each term is trimmed before wrapping, so " pump " yields the pattern *pump*; all
                // patterns go into a single source-or-display-path condition.
                for(String s : filterStrings) {
                    // Wrap each term in wildcards so it matches anywhere in the source or display path
                    StringPath path = StringPath.parse(String.format("*%s*", StringUtils.trim(s)));
                    paths.add(path);
                }

                builder.sourceOrDisplayPath(paths);
            }
        }


        // A priority range is added only when it is narrower than lowest-to-highest, so the
        // default full range adds no condition.
        if ( queryConfig.getMinPriority().compareTo(AlarmPriority.lowest()) > 0 ||
                queryConfig.getMaxPriority().compareTo(AlarmPriority.highest()) < 0 ) {
            builder.priority_between(queryConfig.getMinPriority(), queryConfig.getMaxPriority());
            log.tracef("Using priority filters %s and %s", queryConfig.getMinPriority(), queryConfig.getMaxPriority());
        }

        builder.includeData();

        // The state condition is attached to the already built filter through and. Each enabled
        // event flag contributes its states, and acknowledgement adds both acked states.
        AlarmFilter filter = builder.build();
        List<AlarmState> states = new ArrayList<>();
        if (queryConfig.isAcknowledgementEvents()) {
            states.add(AlarmState.ActiveAcked);
            states.add(AlarmState.ClearAcked);
            log.trace("Using acknowledgement events");
        }
        if (queryConfig.isClearedEvents()) {
            states.add(AlarmState.ClearUnacked);
            log.trace("Using cleared events");
        }
        if (queryConfig.isActiveEvents()) {
            states.add(AlarmState.ActiveUnacked);
            log.trace("Using active events");
        }

        filter.and(AlarmFilter.STATE, new EnumCondition(states.toArray(new AlarmState[states.size()])));


        AlarmQueryResult data;

        if (queryConfig.isQueryStatus()) {
            data = execContext.getContext().getAlarmManager().queryStatus(filter);
        } else {
            data = execContext.getContext().getAlarmManager().queryJournal(journalName, filter);
        }



        // Column names and types come from the arrays filled in the constructor, so every row
        // carries one value per common alarm property, in that order.
        DatasetBuilder retBuilder = DatasetBuilder.newBuilder();
        retBuilder.colNames(propertyNames);
        retBuilder.colTypes(propertyTypes);

        for (AlarmEvent event : data) {

            Object[] values = new Object[alarmProperties.length];

            for (int j = 0; j < alarmProperties.length; j++) {
                AlarmProperty alarmProp = alarmProperties[j];

                // The display path column is read through getDisplayPathOrSource instead of the
                // generic lookup; every other column takes the property's value or its default.
                if (CommonAlarmProperties.DisplayPath.equals(alarmProp)) {
                    values[j] = event.getDisplayPathOrSource();
                } else {
                    values[j] = event.getOrDefault(alarmProp);
                }

                // An acknowledging user stored as a Path is reduced to its last path component
                // before it goes into the row.
                if (CommonAlarmProperties.AckUser.equals(alarmProp) && values[j] instanceof Path) {
                    values[j] = ((Path)values[j]).getLastPathComponent();
                }
            }
            retBuilder.addRow(values);
        }

        return retBuilder.build();
        } finally {
            MDC.remove("report-path");
            MDC.remove("project-name");
        }
    }


    @Override
    @Nonnull
    public QuerySource.SubQueryTransaction begin(ReportExecutionContext execContext, AlarmJournalQueryConfig queryConfig, Map<String, Object> extraConfigs, QueryResults parent) throws Exception {
        // Subqueries get a transaction that reruns executeQuery for each parent row, using the
        // same context and config.
        return new Tx(execContext, queryConfig, parent);
    }

    private class Tx implements QuerySource.SubQueryTransaction  {

        private final ReportExecutionContext context;
        private final AlarmJournalQueryConfig config;
        private final QueryResults parent;

        public Tx(ReportExecutionContext context, AlarmJournalQueryConfig config, QueryResults parent) {
            this.context = context;
            this.config = config;
            this.parent = parent;
        }

        @Override
        @Nonnull
        public Dataset query(int parentRow) throws  Exception{
            // The parse context is built from the parent results and the row index, so the
            // config's expressions are evaluated anew for each parent row.
            SubqueryExpressionParseContext parseContext = new SubqueryExpressionParseContext(context, parent, parentRow);
            return executeQuery(context, config, parseContext);
        }

        /**
         * Nothing is held open between rows, so there is nothing to release.
         */
        @Override
        public void finish() throws  Exception{

        }
    }
}
