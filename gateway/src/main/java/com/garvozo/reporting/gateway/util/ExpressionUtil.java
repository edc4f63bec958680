/*
 * Evaluates an expression string through the query parser and reduces its constant children to one
 * value. parseExp returns a lone constant's value with its own type, joins several constants into
 * a String, and gives null for no children or any parse error, which it logs at debug level.
 * parseIntExp builds on parseExp to coerce that value to an Integer.
 */
package com.garvozo.reporting.gateway.util;

import com.garvozo.ignition.common.expressions.ConstantExpression;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.parsing.StringParser;
import com.garvozo.ignition.gateway.expressions.AbstractMultiLevelExpressionParseContext;
import com.garvozo.reporting.gateway.api.ReportExecutionContext;

import javax.annotation.Nullable;

public class ExpressionUtil {
    @Nullable
    public static Object parseExp(String exprStr, AbstractMultiLevelExpressionParseContext parseContext,
                                  ReportExecutionContext execContext) {
        Object parsedObj = null;
        try {
            Expression expr = StringParser.newQueryParser().parse(exprStr, parseContext);
            Object[] children = expr.getChildren();
            if (children != null && children.length > 0) {
                if (children.length == 1) {
                    // Each child is cast to ConstantExpression, so a child of any other kind
                    // throws ClassCastException, which the catch below turns into a logged null.
                    ConstantExpression child = (ConstantExpression) children[0];
                    parsedObj = child.getValue();
                } else {
                    StringBuilder sb = new StringBuilder();
                    for (Object child : children) {
                        sb.append(((ConstantExpression) child).getValue());
                    }
                    parsedObj = sb.toString();
                }
            }
        } catch (Exception e) {
            execContext.getLog().debugf("Error in parsing expression %s", exprStr, e);
        }

        return parsedObj;
    }

    @Nullable
    public static Integer parseIntExp(String exprStr,
                                      AbstractMultiLevelExpressionParseContext parseContext,
                                      ReportExecutionContext execContext) {

        Object parsedObj = parseExp(exprStr, parseContext, execContext);

        if (parsedObj != null) {
            if (parsedObj instanceof Number) {
                // intValue truncates, so a parsed 3.9 becomes 3.
                return ((Number) parsedObj).intValue();
            } else if (parsedObj instanceof String) {
                // A string that is not a whole number makes parseInt throw NumberFormatException,
                // which this method does not catch; any other non-null type falls through to null.
                return Integer.parseInt(parsedObj.toString());
            }
        }

        return null;
    }
}
