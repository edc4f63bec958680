// Stand-in for the host's relocated Gson JsonElement: a thin wrapper around a com.google.gson element.
package com.garvozo.ignition.common.gson;

public abstract class JsonElement {

    /** Wraps a served Gson element in the matching host type. */
    public static JsonElement wrap(com.google.gson.JsonElement element) {
        if (element instanceof com.google.gson.JsonObject o) {
            return new JsonObject(o);
        }
        if (element instanceof com.google.gson.JsonArray a) {
            return new JsonArray(a);
        }
        if (element instanceof com.google.gson.JsonPrimitive p) {
            return new JsonPrimitive(p);
        }
        return new JsonNull();
    }

    /** The served Gson element this one hands on to. */
    public abstract com.google.gson.JsonElement unwrap();

    public boolean isJsonObject() {
        return unwrap().isJsonObject();
    }

    public boolean isJsonPrimitive() {
        return unwrap().isJsonPrimitive();
    }

    public boolean isJsonNull() {
        return unwrap().isJsonNull();
    }

    public JsonObject getAsJsonObject() {
        return new JsonObject(unwrap().getAsJsonObject());
    }

    public String getAsString() {
        return unwrap().getAsString();
    }

    @Override
    public String toString() {
        return unwrap().toString();
    }

    /** JSON null. */
    static final class JsonNull extends JsonElement {
        @Override
        public com.google.gson.JsonElement unwrap() {
            return com.google.gson.JsonNull.INSTANCE;
        }
    }
}
