// Stand-in for the host platform's QualifiedPath: an ordered list of (id, value) components,
// written "id:value" and joined with ":/", e.g. "project:Demo:/path:Sales/Daily".
package com.garvozo.ignition.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class QualifiedPath {

    private final List<Map.Entry<String, String>> components;

    private QualifiedPath(List<Map.Entry<String, String>> components) {
        this.components = Collections.unmodifiableList(components);
    }

    /** Builds a path from alternating ids and values: {@code of("project", "Demo", "path", "a/b")}. */
    public static QualifiedPath of(String... idValuePairs) {
        if (idValuePairs.length % 2 != 0) {
            throw new IllegalArgumentException("QualifiedPath.of needs id/value pairs");
        }
        List<Map.Entry<String, String>> list = new ArrayList<>();
        for (int i = 0; i < idValuePairs.length; i += 2) {
            list.add(Map.entry(idValuePairs[i], idValuePairs[i + 1]));
        }
        return new QualifiedPath(list);
    }

    public QualifiedPath extend(String id, String value) {
        List<Map.Entry<String, String>> list = new ArrayList<>(components);
        list.add(Map.entry(id, value));
        return new QualifiedPath(list);
    }

    /** The value of the first component with this id, or null. */
    public String getPathComponent(String id) {
        return components.stream().filter(e -> e.getKey().equals(id)).map(Map.Entry::getValue).findFirst().orElse(null);
    }

    @Override
    public String toString() {
        return components.stream().map(e -> e.getKey() + ":" + e.getValue()).collect(Collectors.joining(":/"));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof QualifiedPath && components.equals(((QualifiedPath) o).components);
    }

    @Override
    public int hashCode() {
        return components.hashCode();
    }
}
