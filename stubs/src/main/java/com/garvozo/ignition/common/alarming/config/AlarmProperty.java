// Stand-in for the host platform's AlarmProperty: a named, typed property of alarm events.
package com.garvozo.ignition.common.alarming.config;

public interface AlarmProperty {

    String getName();

    Class<?> getType();

    /** The value of an event that does not hold this property. */
    Object getDefaultValue();
}
