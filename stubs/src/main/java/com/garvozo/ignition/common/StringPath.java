// Stand-in for the host platform's StringPath: a '/'-separated path of components.
package com.garvozo.ignition.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class StringPath implements Path {

    private final List<String> parts;

    private StringPath(List<String> parts) {
        this.parts = Collections.unmodifiableList(parts);
    }

    /** Splits on '/', dropping empty components. */
    public static StringPath parse(String path) {
        List<String> parts = new ArrayList<>();
        if (path != null) {
            Arrays.stream(path.split("/")).filter(p -> !p.isEmpty()).forEach(parts::add);
        }
        return new StringPath(parts);
    }

    public List<String> getParts() {
        return parts;
    }

    @Override
    public String getLastPathComponent() {
        return parts.isEmpty() ? "" : parts.get(parts.size() - 1);
    }

    @Override
    public String toString() {
        return String.join("/", parts);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StringPath && parts.equals(((StringPath) o).parts);
    }

    @Override
    public int hashCode() {
        return parts.hashCode();
    }
}
