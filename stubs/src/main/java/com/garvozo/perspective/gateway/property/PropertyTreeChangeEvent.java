// Stand-in for the host's Perspective property change event: the property's new value.
package com.garvozo.perspective.gateway.property;

import com.garvozo.ignition.common.model.values.QualifiedValue;

public class PropertyTreeChangeEvent {

    private final QualifiedValue value;

    public PropertyTreeChangeEvent(QualifiedValue value) {
        this.value = value;
    }

    public QualifiedValue readValue() {
        return value;
    }
}
