// Stand-in for the host platform's Expression: a parsed expression that is connected, started,
// executed (to a QualifiedValue) and torn down again.
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.model.values.QualifiedValue;

public interface Expression {

    /** Evaluates the expression; evaluation errors are thrown. */
    QualifiedValue execute();

    /** The sub-expressions, in order. */
    Expression[] getChildren();

    /** {@code context} is the gateway context the expression runs in; {@code listener} may be null. */
    default void connect(Object context, Object listener) {
        for (Expression child : getChildren()) {
            child.connect(context, listener);
        }
    }

    default void startup() {
        for (Expression child : getChildren()) {
            child.startup();
        }
    }

    default void shutdown() {
        for (Expression child : getChildren()) {
            child.shutdown();
        }
    }

    default void disconnect() {
        for (Expression child : getChildren()) {
            child.disconnect();
        }
    }
}
