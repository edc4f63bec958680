// Stand-in for the host designer's location: where something is in the project (a resource and
// named values inside it, e.g. "key").
package com.garvozo.ignition.designer.location;

import com.garvozo.ignition.common.resourcecollection.ResourcePath;

import java.util.LinkedHashMap;
import java.util.Map;

public class Location {

    private final ResourcePath resourcePath;
    private final Map<String, String> values;

    public Location(ResourcePath resourcePath, Map<String, String> values) {
        this.resourcePath = resourcePath;
        this.values = new LinkedHashMap<>(values);
    }

    public ResourcePath getResourcePath() {
        return resourcePath;
    }

    public String get(String key) {
        return values.get(key);
    }
}
