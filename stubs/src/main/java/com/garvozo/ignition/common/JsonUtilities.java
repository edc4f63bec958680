// Stand-in for the host platform's JsonUtilities, on the host's JSON types.
package com.garvozo.ignition.common;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonPrimitive;

public final class JsonUtilities {

    private JsonUtilities() {
    }

    /** The string member {@code key}, or {@code def} when it is absent or null. */
    public static String readString(JsonObject obj, String key, String def) {
        if (obj == null || !obj.has(key)) {
            return def;
        }
        JsonElement e = obj.get(key);
        return e == null || e.isJsonNull() ? def : e.getAsString();
    }

    /** A one-member object {@code {key: value}}. */
    public static JsonObject asJsonObject(String key, String value) {
        JsonObject obj = new JsonObject();
        obj.add(key, new JsonPrimitive(value));
        return obj;
    }
}
