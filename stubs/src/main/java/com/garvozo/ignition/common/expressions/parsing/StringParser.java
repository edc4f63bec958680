// Stand-in for the host platform's StringParser: parses text with embedded {...} parts, such as
// a SQL query or a tag path. The result's children are, in order, the literal text pieces and
// the embedded parts; executing it joins their values as text. An embedded part is a reference
// bound through the parse context, or else an expression, evaluated once while parsing.
package com.garvozo.ignition.common.expressions.parsing;

import com.garvozo.ignition.common.expressions.ConstantExpression;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class StringParser {

    private StringParser() {
    }

    public static StringParser newQueryParser() {
        return new StringParser();
    }

    public Expression parse(String text, ExpressionParseContext context) throws ParseException {
        List<Expression> parts = new ArrayList<>();
        int literalStart = 0;
        int open = text.indexOf('{');
        while (open >= 0) {
            int close = text.indexOf('}', open);
            if (close < 0) {
                throw new ParseException("Unclosed '{' in: " + text, open);
            }
            if (open > literalStart) {
                parts.add(new ConstantExpression(text.substring(literalStart, open)));
            }
            parts.add(embedded(text.substring(open + 1, close).trim(), context, open));
            literalStart = close + 1;
            open = text.indexOf('{', literalStart);
        }
        if (literalStart < text.length()) {
            parts.add(new ConstantExpression(text.substring(literalStart)));
        }
        return new ComputedExpression(text, parts.toArray(new Expression[0]), a -> {
            StringBuilder sb = new StringBuilder();
            for (Expression part : a) {
                sb.append(Values.toStr(Values.value(part)));
            }
            return sb.toString();
        });
    }

    private static Expression embedded(String inner, ExpressionParseContext context, int offset) throws ParseException {
        Expression bound = context == null ? null : context.createBoundExpression(inner);
        if (bound != null) {
            return bound;
        }
        try {
            return new ConstantExpression(new ExpressionParser(inner, context).parse().execute().getValue());
        } catch (ParseException e) {
            throw new ParseException("Unknown reference {" + inner + "}", offset);
        }
    }
}
