// Stand-in for the host platform's BasicQualifiedValue: a plain value/quality pair.
package com.garvozo.ignition.common.model.values;

import java.util.Objects;

/**
 * Carries only value and quality, with no timestamp, unlike the host's qualified value.
 */
public final class BasicQualifiedValue implements QualifiedValue {

    private final Object value;
    private final QualityCode quality;

    /** A value of good quality. */
    public BasicQualifiedValue(Object value) {
        this(value, QualityCode.Good);
    }

    public BasicQualifiedValue(Object value, QualityCode quality) {
        this.value = value;
        this.quality = quality;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public QualityCode getQuality() {
        return quality;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BasicQualifiedValue && Objects.equals(value, ((BasicQualifiedValue) o).value)
            && quality == ((BasicQualifiedValue) o).quality;
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, quality);
    }

    @Override
    public String toString() {
        return "[" + value + ", " + quality + "]";
    }
}
