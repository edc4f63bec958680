// Stand-in for the host's metric builder: builds dropwizard gauges that carry a description and units.
package com.garvozo.ignition.gateway.metrics;

import com.codahale.metrics.Gauge;

import java.util.function.Supplier;

public final class MetricBuilder {

    private String description;
    private String units;

    private MetricBuilder() {
    }

    public static MetricBuilder newBuilder() {
        return new MetricBuilder();
    }

    public MetricBuilder description(String description) {
        this.description = description;
        return this;
    }

    public MetricBuilder units(String units) {
        this.units = units;
        return this;
    }

    /** A gauge whose value is read from `value` each time it is asked. */
    public DescribedGauge buildGauge(Supplier<Number> value) {
        return new DescribedGauge(description, units, value);
    }

    public record DescribedGauge(String description, String units, Supplier<Number> value) implements Gauge<Number> {
        @Override
        public Number getValue() {
            return value.get();
        }
    }
}
