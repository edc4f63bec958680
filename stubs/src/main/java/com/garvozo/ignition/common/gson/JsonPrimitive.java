// Stand-in for the host's relocated Gson JsonPrimitive: hands on to com.google.gson.JsonPrimitive.
package com.garvozo.ignition.common.gson;

public class JsonPrimitive extends JsonElement {

    private final com.google.gson.JsonPrimitive delegate;

    public JsonPrimitive(String value) {
        this(new com.google.gson.JsonPrimitive(value));
    }

    JsonPrimitive(com.google.gson.JsonPrimitive delegate) {
        this.delegate = delegate;
    }

    @Override
    public com.google.gson.JsonPrimitive unwrap() {
        return delegate;
    }
}
