// Stand-in for the host platform's expression parser front end: parses expression text (see
// ExpressionParser for the language), binding {references} through the given parse context.
package com.garvozo.ignition.common.expressions.parsing;

import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;

import java.text.ParseException;

public class ELParserHarness {

    public Expression parse(String expression, ExpressionParseContext context) throws ParseException {
        return new ExpressionParser(expression, context).parse();
    }
}
