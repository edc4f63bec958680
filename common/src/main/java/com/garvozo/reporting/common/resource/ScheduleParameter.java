/*
 * Pairs a parameter's expression with the flag that decides whether it is used, and bases equality
 * and hashing on both fields. ReportSchedule compares its parameter maps with these methods, so a
 * changed value or flag makes two schedules unequal.
 */
package com.garvozo.reporting.common.resource;

import java.io.Serializable;
import java.util.Objects;

/**
 * A schedule's value for one report parameter: an expression, used only when {@link #isUseValue()} is true.
 */
public class ScheduleParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String value;
    private boolean useValue;

    public ScheduleParameter() {
    }

    public ScheduleParameter(String value, boolean useValue) {
        this.value = value;
        this.useValue = useValue;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isUseValue() {
        return useValue;
    }

    public void setUseValue(boolean useValue) {
        this.useValue = useValue;
    }

    @Override
    public boolean equals(Object o) {
        // Null values match each other through Objects.equals, so two unset parameters with the
        // same flag are equal.
        return o instanceof ScheduleParameter other && useValue == other.useValue && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, useValue);
    }
}
