// Stand-in for the host's relocated Gson JsonObject: hands on to com.google.gson.JsonObject.
package com.garvozo.ignition.common.gson;

/**
 * Wraps the member anew on each get, so repeated gets give distinct objects, unlike Gson, which
 * returns the stored element itself.
 */
public class JsonObject extends JsonElement {

    private final com.google.gson.JsonObject delegate;

    public JsonObject() {
        this(new com.google.gson.JsonObject());
    }

    JsonObject(com.google.gson.JsonObject delegate) {
        this.delegate = delegate;
    }

    @Override
    public com.google.gson.JsonObject unwrap() {
        return delegate;
    }

    public void add(String property, JsonElement value) {
        delegate.add(property, value == null ? null : value.unwrap());
    }

    public void addProperty(String property, String value) {
        delegate.addProperty(property, value);
    }

    public void addProperty(String property, Number value) {
        delegate.addProperty(property, value);
    }

    public void addProperty(String property, Boolean value) {
        delegate.addProperty(property, value);
    }

    public boolean has(String property) {
        return delegate.has(property);
    }

    /** The member's value, or null when absent. */
    public JsonElement get(String property) {
        com.google.gson.JsonElement value = delegate.get(property);
        return value == null ? null : wrap(value);
    }
}
