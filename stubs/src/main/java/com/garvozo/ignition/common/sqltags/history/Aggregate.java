// Stand-in for the host platform's tag history Aggregate: a function over the values of a time span.
package com.garvozo.ignition.common.sqltags.history;

import java.util.List;

public interface Aggregate {

    String getName();

    /** The aggregate of {@code values} (which hold no nulls), or null when it has none. */
    Object aggregate(List<Double> values);

    /** The type of the values this aggregate gives. */
    Class<?> getResultType();
}
