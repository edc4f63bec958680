/*
 * Resolves expression paths against one row of a parent query's results, so a sub-query's
 * expressions can use the values of the row it runs for; a report-data context for the same
 * execution is handed to the base class alongside it.
 */
package com.garvozo.reporting.gateway.data.queries;

import com.garvozo.ignition.common.expressions.ConstantExpression;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.gateway.expressions.AbstractMultiLevelExpressionParseContext;
import com.garvozo.reporting.common.api.QueryResults;
import com.garvozo.reporting.gateway.ReportDataExpressionParseContext;
import com.garvozo.reporting.gateway.api.ReportExecutionContext;

public class SubqueryExpressionParseContext extends AbstractMultiLevelExpressionParseContext {

    private final QueryResults parentQuery;
    private final int parentRow;

    public SubqueryExpressionParseContext(final ReportExecutionContext reportExecutionContext, QueryResults parentQuery, int parentRow) {
        super(new ReportDataExpressionParseContext(reportExecutionContext));
        this.parentQuery = parentQuery;
        this.parentRow = parentRow;
    }

    @Override
    protected Expression tryCreateBoundExpression(final String path) {
        // Resolve the path against the parent query's current row
        Object value = parentQuery.lookup(parentRow, path);
        // A value that is found is frozen into a constant expression; a null value yields null, so
        // a path with no value in that row gets no binding at this level.
        if (value != null) {
            return new ConstantExpression(value);
        }
        return null;
    }



}
