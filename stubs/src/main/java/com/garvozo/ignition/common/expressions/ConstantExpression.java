// Stand-in for the host platform's ConstantExpression: an expression with a fixed value.
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;

public class ConstantExpression implements Expression {

    private static final Expression[] NO_CHILDREN = new Expression[0];

    private final Object value;

    public ConstantExpression(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public QualifiedValue execute() {
        return new BasicQualifiedValue(value);
    }

    @Override
    public Expression[] getChildren() {
        return NO_CHILDREN;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
