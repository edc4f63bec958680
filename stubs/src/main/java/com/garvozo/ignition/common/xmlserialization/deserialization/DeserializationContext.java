// Stand-in for the host platform's deserialization result: the root objects read and the
// problems met on the way.
package com.garvozo.ignition.common.xmlserialization.deserialization;

import com.garvozo.ignition.common.xmlserialization.SerializationException;

import java.util.List;

public final class DeserializationContext {

    private final List<Object> rootObjects;
    private final List<SerializationException> warnings;

    DeserializationContext(List<Object> rootObjects, List<SerializationException> warnings) {
        this.rootObjects = List.copyOf(rootObjects);
        this.warnings = List.copyOf(warnings);
    }

    public List<Object> getRootObjects() {
        return rootObjects;
    }

    public List<SerializationException> getWarnings() {
        return warnings;
    }
}
