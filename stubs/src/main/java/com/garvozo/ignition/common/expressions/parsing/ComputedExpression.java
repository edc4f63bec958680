// Stand-in for the host platform's expression language: an operator or function applied to its
// sub-expressions, evaluated on each execute().
package com.garvozo.ignition.common.expressions.parsing;

import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;

final class ComputedExpression implements Expression {

    /** Computes a value from the sub-expressions; it executes only those it needs. */
    interface Evaluator {
        Object apply(Expression[] args);
    }

    private final String text;
    private final Expression[] children;
    private final Evaluator evaluator;

    ComputedExpression(String text, Expression[] children, Evaluator evaluator) {
        this.text = text;
        this.children = children;
        this.evaluator = evaluator;
    }

    @Override
    public QualifiedValue execute() {
        return new BasicQualifiedValue(evaluator.apply(children));
    }

    @Override
    public Expression[] getChildren() {
        return children.clone();
    }

    @Override
    public String toString() {
        return text;
    }
}
