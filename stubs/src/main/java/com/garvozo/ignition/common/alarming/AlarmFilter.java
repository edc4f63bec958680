// Stand-in for the host platform's AlarmFilter: the conditions an alarm event must all meet.
package com.garvozo.ignition.common.alarming;

import com.garvozo.ignition.common.alarming.config.AlarmProperty;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.alarming.query.conditions.EnumCondition;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class AlarmFilter {

    /** The event's state, for {@link #and(AlarmProperty, EnumCondition)}. */
    public static final AlarmProperty STATE = CommonAlarmProperties.EventState;

    private final List<Predicate<AlarmEvent>> conditions;

    AlarmFilter(List<Predicate<AlarmEvent>> conditions) {
        this.conditions = new ArrayList<>(conditions);
    }

    /** Adds the condition that the event's {@code property} meets {@code condition}. */
    public AlarmFilter and(AlarmProperty property, EnumCondition condition) {
        conditions.add(event -> condition.matches(event.getOrDefault(property)));
        return this;
    }

    public boolean matches(AlarmEvent event) {
        return conditions.stream().allMatch(c -> c.test(event));
    }
}
