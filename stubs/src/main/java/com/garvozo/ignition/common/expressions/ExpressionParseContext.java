// Stand-in for the host platform's ExpressionParseContext: binds the {references} of an
// expression while it is parsed.
package com.garvozo.ignition.common.expressions;

public interface ExpressionParseContext {

    /** An expression for the reference {@code path} (the text between the braces), or null if unknown. */
    Expression createBoundExpression(String path);
}
