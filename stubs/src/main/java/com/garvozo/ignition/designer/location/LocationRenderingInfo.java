// Stand-in for the host designer's location display: the path elements shown for a location
// (e.g. in search results), built by the module that owns it.
package com.garvozo.ignition.designer.location;

import java.util.ArrayList;
import java.util.List;

public class LocationRenderingInfo {

    private final List<String> elements = new ArrayList<>();

    public LocationRenderingInfo addNamedPathElement(String name, String value) {
        elements.add(name + ": " + value);
        return this;
    }

    /** The elements joined, e.g. "Reports / Sales / Data: total". */
    public String getText() {
        return String.join(" / ", elements);
    }

    public List<String> getElements() {
        return List.copyOf(elements);
    }
}
