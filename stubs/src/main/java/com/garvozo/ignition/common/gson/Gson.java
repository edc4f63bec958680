// Stand-in for the host's relocated Gson: hands on to com.google.gson.Gson (default settings, nulls left out).
package com.garvozo.ignition.common.gson;

public class Gson {

    private final com.google.gson.Gson delegate = new com.google.gson.Gson();

    /** Serializes any object (records included); host JSON elements are written as they are. */
    public String toJson(Object src) {
        return delegate.toJson(toJsonTree(src).unwrap());
    }

    public JsonElement toJsonTree(Object src) {
        if (src instanceof JsonElement element) {
            return element;
        }
        return JsonElement.wrap(delegate.toJsonTree(src));
    }
}
