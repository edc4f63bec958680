// Stand-in for the host platform's EnumCondition: matches a property holding one of the given
// enum values. A condition without values restricts nothing.
package com.garvozo.ignition.common.alarming.query.conditions;

import java.util.Arrays;
import java.util.List;

public class EnumCondition {

    private final List<Enum<?>> values;

    public EnumCondition(Enum<?>... values) {
        this.values = Arrays.asList(values);
    }

    public boolean matches(Object value) {
        return values.isEmpty() || values.contains(value);
    }
}
