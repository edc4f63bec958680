// Stand-in for the host platform's common alarm event properties.
package com.garvozo.ignition.common.alarming.config;

import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.alarming.AlarmState;

import java.util.Date;

public enum CommonAlarmProperties implements AlarmProperty {
    EventId("eventId", String.class, null),
    Source("source", String.class, null),
    DisplayPath("displayPath", String.class, null),
    Name("name", String.class, null),
    Provider("provider", String.class, null),
    Priority("priority", AlarmPriority.class, AlarmPriority.Low),
    EventState("eventState", AlarmState.class, null),
    EventTime("eventTime", Date.class, null),
    AckUser("ackUser", String.class, null),
    Notes("notes", String.class, null),
    IsSystemEvent("systemEvent", Boolean.class, Boolean.FALSE);

    private final String propertyName;
    private final Class<?> type;
    private final Object defaultValue;

    CommonAlarmProperties(String propertyName, Class<?> type, Object defaultValue) {
        this.propertyName = propertyName;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    @Override
    public String getName() {
        return propertyName;
    }

    @Override
    public Class<?> getType() {
        return type;
    }

    @Override
    public Object getDefaultValue() {
        return defaultValue;
    }
}
