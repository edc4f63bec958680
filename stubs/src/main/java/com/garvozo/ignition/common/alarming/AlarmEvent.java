// Stand-in for the host platform's AlarmEvent: one recorded alarm event and its properties.
package com.garvozo.ignition.common.alarming;

import com.garvozo.ignition.common.alarming.config.AlarmProperty;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;

import java.util.HashMap;
import java.util.Map;

public class AlarmEvent {

    private final Map<AlarmProperty, Object> values;

    public AlarmEvent(Map<AlarmProperty, Object> values) {
        this.values = new HashMap<>(values);
    }

    /** The property's value, or its default when the event does not hold it. */
    public Object getOrDefault(AlarmProperty property) {
        Object value = values.get(property);
        return value != null ? value : property.getDefaultValue();
    }

    /** The display path, or the source when the display path is blank. */
    public String getDisplayPathOrSource() {
        Object displayPath = values.get(CommonAlarmProperties.DisplayPath);
        return displayPath == null || displayPath.toString().isBlank()
            ? (String) values.get(CommonAlarmProperties.Source) : displayPath.toString();
    }
}
