// Stand-in for the host's relocated Gson JsonArray: hands on to com.google.gson.JsonArray.
package com.garvozo.ignition.common.gson;

/**
 * Offers only add, unlike the Gson JsonArray, which also has size, get and iteration.
 */
public class JsonArray extends JsonElement {

    private final com.google.gson.JsonArray delegate;

    public JsonArray() {
        this(new com.google.gson.JsonArray());
    }

    JsonArray(com.google.gson.JsonArray delegate) {
        this.delegate = delegate;
    }

    @Override
    public com.google.gson.JsonArray unwrap() {
        return delegate;
    }

    public void add(JsonElement element) {
        delegate.add(element == null ? null : element.unwrap());
    }
}
