/*
 * Runs a named query for a report and returns its result as a dataset. The direct query and the
 * per-parent-row subquery transaction both go through executeQuery. executeQuery evaluates string
 * arguments as expressions, then runs either a named query resource supplied in extraConfigs under
 * the query's path, or the project's stored query at that path. A result that is not a dataset is
 * wrapped into a one-cell dataset.
 */
package com.garvozo.reporting.gateway.data.queries;

import com.google.common.collect.Maps;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.db.namedquery.NamedQuery;
import com.garvozo.ignition.common.util.DatasetBuilder;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.expressions.AbstractMultiLevelExpressionParseContext;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.reporting.common.api.QueryResults;
import com.garvozo.reporting.common.data.NamedQueryConfig;
import com.garvozo.reporting.gateway.ReportDataExpressionParseContext;
import com.garvozo.reporting.gateway.api.QuerySource;
import com.garvozo.reporting.gateway.api.ReportExecutionContext;
import com.garvozo.reporting.gateway.util.ExpressionUtil;

import java.util.Map;

public class NamedQuerySource implements QuerySource<NamedQueryConfig> {
    private static final LoggerEx log = LoggerEx.newBuilder().build("reporting.Data.NamedQuerySource");

    @Override
    public String getId() {
        return "com.ia.reporting.named-query-type";
    }

    @Override
    public Dataset query(ReportExecutionContext context, NamedQueryConfig queryConfig, Map<String, Object> extraConfigs)
        throws Exception {
        ReportDataExpressionParseContext parseContext = new ReportDataExpressionParseContext(context);

        return executeQuery(context, queryConfig, extraConfigs, parseContext);
    }

    @Override
    public SubQueryTransaction begin(ReportExecutionContext context, NamedQueryConfig config, Map<String, Object> extraConfigs, final QueryResults parent) throws Exception {

        // Each parent row reruns the whole named query with a parse context built from that row;
        // finish has nothing to release.
        return new SubQueryTransaction() {
            @Override
            public Dataset query(int parentRow) throws Exception {
                SubqueryExpressionParseContext parseContext = new SubqueryExpressionParseContext(context, parent, parentRow);
                return executeQuery(context, config, extraConfigs, parseContext);
            }

            @Override
            public void finish() throws Exception {

            }
        };
    }

    private Dataset executeQuery(ReportExecutionContext execContext,
                                 NamedQueryConfig config,
                                 Map<String, Object> extraConfigs,
                                 AbstractMultiLevelExpressionParseContext parseContext) throws Exception {
        GatewayContext context = execContext.getContext();

        Map<String, Object> params = Maps.newHashMap();
        // Only String argument values are evaluated as expressions; any other value is passed to
        // the query unchanged under the same key.
        config.getArguments().forEach((k, v) -> {
            if(v instanceof String) {
                v = ExpressionUtil.parseExp((String)v, parseContext, execContext);
            }
            params.put(k, v);
        });

        // The sample limit applies only when this run is a sample run and the config asks for it.
        boolean useSampleLimit = execContext.isSample() && config.isUseSampleLimit();

        //If the named query resource was passed in the extra configs, run that copy instead of the project's one
        if(extraConfigs != null && !extraConfigs.isEmpty()) {
            // extraConfigs is keyed by named query path; when it holds no entry for this path, the
            // code logs and falls through to the project's stored query.
            Object nq = extraConfigs.get(config.getPath());
            if(nq != null) {
                // Caching and the return size limit are set on the new NamedQuery built from the
                // supplied resource: caching is off, and the limit is on only for sample-limited
                // runs.
                NamedQuery namedQuery = new NamedQuery((NamedQuery)nq);
                namedQuery.setCachingEnabled(false);

                //Respect the flag to use sample limit
                namedQuery.setUseMaxReturnSize(useSampleLimit);
                namedQuery.setMaxReturnSize(config.getSampleLimit());

                boolean canCache = false;
                boolean canLimit = true;
                Object data = context.getNamedQueryManager().execute(execContext.getProjectName(), namedQuery, params, canCache, canLimit, null, false);

                if(data instanceof Dataset) {
                    return (Dataset) data;
                } else {
                    // A non-dataset result becomes a dataset with one Object column named result
                    // and one row; a scalar 5 yields a 1x1 dataset holding 5.
                    return DatasetBuilder.newBuilder()
                        .colTypes(new  Class[]{Object.class})
                        .colNames(new String[]{"result"})
                        .addRow(new Object[]{data})
                        .build();
                }
            } else {
                log.debugf("Tried to run sample data for named query %s, but resource not sent from designer.", config.getPath());
            }
        }

        //Execute the project's named query through the manager with caching allowed
        boolean canCache = true;

        // Here useSampleLimit takes the argument position that the supplied-resource branch fills
        // with canLimit, so the stored query is limited only on sample-limited runs, and caching
        // is allowed.
        Object data = context.getNamedQueryManager().execute(execContext.getProjectName(), config.getPath(), params, canCache, useSampleLimit, null, false);
        if(data instanceof Dataset) {
            return (Dataset) data;
        } else {
            return DatasetBuilder.newBuilder()
                .colTypes(new  Class[]{Object.class})
                .colNames(new String[]{"result"})
                .addRow(new Object[]{data})
                .build();
        }
    }
}
