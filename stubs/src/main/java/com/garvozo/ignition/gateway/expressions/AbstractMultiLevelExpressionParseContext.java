// Stand-in for the host platform's AbstractMultiLevelExpressionParseContext: a parse context that
// binds what it can and leaves every other reference to its parent context.
package com.garvozo.ignition.gateway.expressions;

import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;

public abstract class AbstractMultiLevelExpressionParseContext implements ExpressionParseContext {

    private final ExpressionParseContext parent;

    /** {@code parent} may be null. */
    protected AbstractMultiLevelExpressionParseContext(ExpressionParseContext parent) {
        this.parent = parent;
    }

    /** The expression bound to {@code path} at this level, or null to ask the parent. */
    protected abstract Expression tryCreateBoundExpression(String path);

    @Override
    public Expression createBoundExpression(String path) {
        Expression bound = tryCreateBoundExpression(path);
        if (bound == null && parent != null) {
            bound = parent.createBoundExpression(path);
        }
        return bound;
    }
}
