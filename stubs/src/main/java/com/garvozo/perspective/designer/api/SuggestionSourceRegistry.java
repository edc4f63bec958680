// Stand-in for the Perspective designer's suggestion sources: named providers of the values a property editor
// offers (value text to value), registered by modules.
package com.garvozo.perspective.designer.api;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public class SuggestionSourceRegistry {

    private final Map<String, SuggestionSource> sources = new ConcurrentHashMap<>();

    /** Answers the suggestions for a property (its current value) of the given schema. */
    @FunctionalInterface
    public interface SuggestionSource {
        CompletableFuture<Map<String, JsonElement>> getSuggestions(JsonElement node, JsonObject schema);
    }

    public void registerSuggestionSource(String id, SuggestionSource source) {
        sources.put(id, source);
    }

    /** The source registered under the id, or null. */
    public SuggestionSource getSuggestionSource(String id) {
        return sources.get(id);
    }
}
