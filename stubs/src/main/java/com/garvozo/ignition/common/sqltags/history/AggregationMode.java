// Stand-in for the host platform's tag history aggregation modes.
package com.garvozo.ignition.common.sqltags.history;

import java.util.List;

public enum AggregationMode implements Aggregate {
    Average,
    Minimum,
    Maximum,
    Sum,
    Count,
    LastValue;

    @Override
    public String getName() {
        return name();
    }

    @Override
    public Object aggregate(List<Double> values) {
        if (this == Count) {
            return values.size();
        }
        if (values.isEmpty()) {
            return null;
        }
        switch (this) {
            case Minimum:
                return values.stream().mapToDouble(Double::doubleValue).min().getAsDouble();
            case Maximum:
                return values.stream().mapToDouble(Double::doubleValue).max().getAsDouble();
            case Sum:
                return values.stream().mapToDouble(Double::doubleValue).sum();
            case LastValue:
                return values.get(values.size() - 1);
            default:
                // Average here is the plain mean of the values, while the host platform's Average
                // mode weights samples by time.
                return values.stream().mapToDouble(Double::doubleValue).average().getAsDouble();
        }
    }

    @Override
    public Class<?> getResultType() {
        return this == Count ? Integer.class : Double.class;
    }
}
