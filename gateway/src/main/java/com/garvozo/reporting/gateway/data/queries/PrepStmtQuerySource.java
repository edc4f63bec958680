/*
 * Runs a configured SQL query as a JDBC prepared statement, binding parameter values computed from
 * the config's expressions, and returns the rows as a streaming dataset. query opens a connection
 * and a statement for one run and closes both once executeQuery returns or throws. The subquery
 * transaction instead opens one connection and one statement up front, reuses them for every
 * parent row and closes them in finish, so finish must be called once the rows are done.
 */
package com.garvozo.reporting.gateway.data.queries;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.gateway.datasource.BasicStreamingDataset;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.util.DBUtilities;
import com.garvozo.reporting.common.api.QueryResults;
import com.garvozo.reporting.common.data.query.PrepStmtQueryConfig;
import com.garvozo.reporting.gateway.ReportDataExpressionParseContext;
import com.garvozo.reporting.gateway.api.QuerySource;
import com.garvozo.reporting.gateway.api.ReportExecutionContext;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.MDC;

public class PrepStmtQuerySource implements QuerySource<PrepStmtQueryConfig> {

    @Override
    public String getId() {
        return "com.ia.prepstmt";
    }

    @Override
    public Dataset query(ReportExecutionContext execContext,
                         PrepStmtQueryConfig config,
                         Map<String, Object> extraConfigs)
    throws Exception {
        // A blank configured database falls back to the report's default database.
        String database = StringUtils.defaultIfBlank(config.getDatabase(), execContext.getDefaultDatabase());

        ReportDataExpressionParseContext parseContext = new ReportDataExpressionParseContext(execContext);

        //The result is returned as a streaming dataset
        SRConnection connection = null;
        PreparedStatement stmt = null;
        try {
            connection = execContext.getContext().getDatasourceManager().getConnection(database);
            stmt = connection.prepareStatement(config.getQuery());
            // Rows are capped only on sample runs with sample limiting on; otherwise no cap is set
            // here.
            if (execContext.isSample() && config.isUseSampleLimit()) {
                stmt.setMaxRows(config.getSampleLimit());
            }

            return executeQuery(execContext, config, stmt, parseContext);
        }
        finally {
            // The statement, then the connection, is closed on every exit path once executeQuery
            // has returned or thrown.
            DBUtilities.close(stmt);
            DBUtilities.close(connection);
        }
    }

    private Dataset executeQuery(
        ReportExecutionContext execContext,
        PrepStmtQueryConfig config,
        PreparedStatement stmt,
        ExpressionParseContext parseContext)
    throws Exception {
        MDC.put("report-path", execContext.getReportPath());
        MDC.put("project-name", execContext.getProjectName());
        try {

        //Evaluate the parameter expressions
        List<QualifiedValue> parameters = config.getExpressions().stream().map(e -> {
            // A parameter expression that throws is logged and bound as a CONFIG_ERROR value, so
            // the list still holds one entry per expression and later placeholders keep their
            // positions.
            try {
                return execContext.executeExpression(e, parseContext);
            } catch (Exception ex) {
                execContext.getLog().warnf("Error executing query parameter expression \"%s\"", e);
                MDC.remove("report-path");
                MDC.remove("project-name");
                return QualifiedValue.CONFIG_ERROR.derive();
            }
        }).collect(Collectors.toList());

        execContext.getLog().tracef("Running prep stmt with arguments: %s", parameters);
        // JDBC parameter indexes start at 1, so the first expression's value binds to placeholder
        // 1 and the third to placeholder 3.
        for (int i=0; i < parameters.size(); i++) {
            stmt.setObject(i+1, parameters.get(i).getValue());
        }

        ResultSet rs = null;
        // A SQLException from execution is logged, not thrown, and the caller receives an empty
        // streaming dataset instead.
        try {
            rs = stmt.executeQuery();
        }
        catch (SQLException e) {
            execContext.getLog().warnf("An error occurred while executing Query %s", config.getQuery(), e);
        }

        return rs == null ? new BasicStreamingDataset() : new BasicStreamingDataset(rs);
        } finally {
            MDC.remove("report-path");
            MDC.remove("project-name");
        }
    }

    @Override
    public SubQueryTransaction begin(final ReportExecutionContext context,
                                     final PrepStmtQueryConfig config,
                                     Map<String, Object> extraConfigs,
                                     final QueryResults parent) throws Exception
    {
        return new Tx(context, config, parent);
    }

    /**
     * One connection and one prepared statement live for the whole transaction; each query call
     * rebinds parameters for its parent row on the shared statement.
     */
    private class Tx implements SubQueryTransaction {

        private final ReportExecutionContext context;
        private final PrepStmtQueryConfig config;
        private final QueryResults parent;
        private final SRConnection  connection;
        private final PreparedStatement statement;

        private Tx(ReportExecutionContext context, PrepStmtQueryConfig config, QueryResults parent)
        throws Exception {
            this.context = context;
            this.config = config;
            this.parent = parent;

            // The choice of database and the sample row cap follow the same rules as query.
            String database = StringUtils.defaultIfBlank(config.getDatabase(), context.getDefaultDatabase());
            connection = context.getContext().getDatasourceManager().getConnection(database);

            PreparedStatement stmt = null;
            try {
                stmt = connection.prepareStatement(config.getQuery());
                if (context.isSample() && config.isUseSampleLimit()) {
                    stmt.setMaxRows(config.getSampleLimit());
                }
            } catch (Exception e) {
                DBUtilities.close(stmt);
                DBUtilities.close(connection);
                throw e;
            }
            // The final field is assigned only after the try, once preparation has succeeded.
            statement = stmt;
        }

        @Override
        public Dataset query(int parentRow) throws Exception {
            SubqueryExpressionParseContext parseContext = new SubqueryExpressionParseContext(context, parent, parentRow);
            return executeQuery(context, config, statement, parseContext);
        }

        @Override
        public void finish() throws Exception {
            // Closes the statement, then the connection, both opened in the constructor.
            DBUtilities.close(statement);
            DBUtilities.close(connection);
        }
    }
}
