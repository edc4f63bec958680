// Stand-in for the Vision module's interaction controller: the property adapters (bindings) of one window,
// by target component and target property.
package com.garvozo.factorypmi.application.binding;

import java.awt.Component;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InteractionController {
    private final Map<Component, Map<String, PropertyAdapter>> adapters = new IdentityHashMap<>();

    public PropertyAdapter getPropertyAdapter(Component target, String property) {
        Map<String, PropertyAdapter> byProp = adapters.get(target);
        return byProp == null ? null : byProp.get(property);
    }

    /** Replaces (and shuts down) any adapter on the same target property, then starts the new one. */
    public void setPropertyAdapter(PropertyAdapter adapter) {
        removePropertyAdapter(adapter.getTarget(), adapter.getTargetProperty());
        adapters.computeIfAbsent(adapter.getTarget(), k -> new LinkedHashMap<>()).put(adapter.getTargetProperty(), adapter);
        adapter.startup();
    }

    public void removePropertyAdapter(Component target, String property) {
        Map<String, PropertyAdapter> byProp = adapters.get(target);
        PropertyAdapter old = byProp == null ? null : byProp.remove(property);
        if (old != null) {
            old.shutdown();
        }
        if (byProp != null && byProp.isEmpty()) {
            adapters.remove(target);
        }
    }

    public void removeAllAdaptersForTarget(Component target) {
        Map<String, PropertyAdapter> byProp = adapters.remove(target);
        if (byProp != null) {
            byProp.values().forEach(PropertyAdapter::shutdown);
        }
    }

    public List<PropertyAdapter> getAdaptersForTarget(Component target) {
        Map<String, PropertyAdapter> byProp = adapters.get(target);
        return byProp == null ? new ArrayList<>() : new ArrayList<>(byProp.values());
    }

    public List<PropertyAdapter> getAllAdapters() {
        List<PropertyAdapter> all = new ArrayList<>();
        adapters.values().forEach(m -> all.addAll(m.values()));
        return all;
    }
}
