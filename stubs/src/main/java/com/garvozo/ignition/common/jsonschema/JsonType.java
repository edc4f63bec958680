// Stand-in for the host's JSON schema type names (the "type" keyword of a JSON schema).
package com.garvozo.ignition.common.jsonschema;

import java.util.Locale;

public enum JsonType {
    STRING, NUMBER, INTEGER, BOOLEAN, OBJECT, ARRAY;

    /** The schema keyword value, e.g. "string". */
    @Override
    public String toString() {
        return name().toLowerCase(Locale.ROOT);
    }
}
