/*
 * Runs a report's SQL query against a datasource, either once for the whole report or once per
 * parent row through a sub-query transaction. The query text is first parsed as an expression, and
 * its child parts are evaluated and joined into the final SQL, so values from the report context,
 * or from a parent row, are spliced in before the query runs. When the config's database is blank,
 * the execution context's default database is used. A sub-query transaction keeps one connection
 * and statement open across all its rows and releases them only in finish.
 */
package com.garvozo.reporting.gateway.data.queries;

import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.parsing.StringParser;
import com.garvozo.ignition.gateway.datasource.BasicStreamingDataset;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.util.DBUtilities;
import com.garvozo.reporting.common.api.QueryResults;
import com.garvozo.reporting.common.data.query.SimpleSqlQueryConfig;
import com.garvozo.reporting.gateway.ReportDataExpressionParseContext;
import com.garvozo.reporting.gateway.api.QuerySource;
import com.garvozo.reporting.gateway.api.ReportExecutionContext;

import java.sql.Statement;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.MDC;

public class SimpleSqlQuerySource implements QuerySource <SimpleSqlQueryConfig> {

    @Override
    public String getId() {
        return "com.ia.simple-query";
    }


    @Override
    public Dataset query(ReportExecutionContext execContext, SimpleSqlQueryConfig config, Map<String, Object > extraConfigs) throws Exception {

        // Tags log output from this thread with the report and project until the finally block
        // removes them. MDC is thread-local, so the removal keeps these values out of later work
        // on the same thread.
        MDC.put("report-path", execContext.getReportPath());
        MDC.put("project-name", execContext.getProjectName());

        String database = StringUtils.defaultIfBlank(config.getDatabase(), execContext.getDefaultDatabase());
        ExpressionParseContext parseContext = new ReportDataExpressionParseContext(execContext);

        SRConnection connection = null;
        Statement stmt = null;

        try {
            connection = execContext.getContext().getDatasourceManager().getConnection(database);
            stmt = connection.createStatement();

            // In sample runs with the limit enabled, the driver caps the returned rows at the
            // sample limit; for example, a limit of 50 yields at most 50 rows whatever the query
            // selects.
            if ( execContext.isSample() && config.isUseSampleLimit() ) {
                stmt.setMaxRows(config.getSampleLimit());
            }

            return executeQuery(execContext,config,stmt,parseContext);

        } catch ( Exception e) {
            execContext.getLog().warn("Simple Query could not be completed", e);
            return new BasicDataset();
        } finally {
            DBUtilities.close(stmt);
            DBUtilities.close(connection);

            MDC.remove("report-path");
            MDC.remove("project-name");
        }
    }

    /**
     * Used both by the one-shot query and by each Tx row. The parse context decides how references
     * in the query text resolve, and the statement passed in runs the result. A null parse result
     * yields an empty query string.
     */
    private Dataset executeQuery(ReportExecutionContext execContext, SimpleSqlQueryConfig config, Statement stmt, ExpressionParseContext parseContext) throws Exception {

        String rawQuery = config.getQuery();

        final Expression expr = StringParser.newQueryParser().parse(rawQuery, parseContext);
        StringBuilder sb = new StringBuilder();

        if (expr != null) {
            for (Expression x : expr.getChildren()) {
                sb.append(x.execute().getValue());
            }
        }

        String query = sb.toString();
        execContext.getLog().tracef("Running Simple SQL Query. RawQuery:\n%s\n\nExpression Evaluated Query:\n%s ", rawQuery, query);

        return new BasicStreamingDataset(stmt.executeQuery(query));

    }

    @Override
    public SubQueryTransaction begin(ReportExecutionContext context, SimpleSqlQueryConfig config, Map<String, Object > extraConfigs, QueryResults parent) throws Exception {
        return new Tx(context, config, parent);
    }


    /**
     * Holds one connection and statement for the whole sub-query run; callers call query once per
     * parent row and must then call finish to close them.
     */
    private class Tx implements SubQueryTransaction {

        private final ReportExecutionContext context;
        private final SimpleSqlQueryConfig config;
        private final QueryResults parent;
        private final SRConnection connection;
        private final Statement statement;

        private Tx(ReportExecutionContext context, SimpleSqlQueryConfig config, QueryResults parent) throws Exception {
            this.context = context;
            this.config = config;
            this.parent = parent;


            String database = StringUtils.defaultIfBlank(config.getDatabase(), context.getDefaultDatabase());
            connection = context.getContext().getDatasourceManager().getConnection(database);
            Statement st = null;
            // If creating the statement or setting the row cap fails, both handles are closed
            // before the exception is rethrown, because the constructor never completes and finish
            // could not be called.
            try {
                st = connection.createStatement();

                if ( context.isSample() && config.isUseSampleLimit() ) {
                    st.setMaxRows(config.getSampleLimit());
                }
            } catch (Exception e) {
                DBUtilities.close(st);
                DBUtilities.close(connection);
                throw e;
            }
            statement = st;

        }

        @Override
        public Dataset query(int parentRow) throws Exception {

            // A fresh context for each row makes references in the query text resolve against that
            // parent row's values.
            SubqueryExpressionParseContext parseContext = new SubqueryExpressionParseContext(context, parent, parentRow);
            return executeQuery(context, config, statement,parseContext);
        }

        @Override
        public void finish() throws Exception {

            DBUtilities.close(statement);
            DBUtilities.close(connection);
        }
    }


}
