package com.garvozo.reporting.gateway;

import com.garvozo.ignition.common.expressions.ConstantExpression;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.gateway.expressions.AbstractMultiLevelExpressionParseContext;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.reporting.gateway.api.ReportExecutionContext;

import java.util.Map;

/**
 * Binds {references} in report expressions to the report's data: a top-level key such as
 * {@code {StartDate}}, or a dotted path through nested maps such as {@code {Report.Name}}.
 * There is no parent context: the stand-in host has no other references (such as tag paths) to
 * bind, so a reference that names no data stays unbound and fails the parse.
 */
public class ReportDataExpressionParseContext extends AbstractMultiLevelExpressionParseContext {

    private final Map<String, Object> data;

    public ReportDataExpressionParseContext(GatewayContext context, Map<String, Object> data, String projectName) {
        super(null);
        this.data = data;
    }

    public ReportDataExpressionParseContext(ReportExecutionContext executionContext) {
        this(executionContext.getContext(), executionContext.getExecutionData().getData(),
            executionContext.getProjectName());
    }

    @Override
    protected Expression tryCreateBoundExpression(String path) {
        Map<?, ?> map = data;
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length; i++) {
            if (map == null || !map.containsKey(keys[i])) {
                return null;
            }
            Object value = map.get(keys[i]);
            if (i == keys.length - 1) {
                return new ConstantExpression(value);
            }
            map = value instanceof Map ? (Map<?, ?>) value : null;
        }
        return null;
    }
}
