// Stand-in for the host's Perspective component registry: the component types modules have registered.
package com.garvozo.perspective.common.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ComponentRegistry {

    private final Map<String, ComponentDescriptor> components = new ConcurrentHashMap<>();

    public void registerComponent(ComponentDescriptor descriptor) {
        components.put(descriptor.id(), descriptor);
    }

    public void removeComponent(String id) {
        components.remove(id);
    }

    /** The descriptor of a component type, or null when none is registered. */
    public ComponentDescriptor get(String id) {
        return components.get(id);
    }
}
