// Stand-in for the host's Perspective property tree: a component's (or session's) props by top-level name.
// Values are qualified as Perspective hands them out: a map as Map<String, QualifiedValue>, a list as
// QualifiedValue[], anything else as the value itself.
package com.garvozo.perspective.gateway.property;

import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.perspective.common.property.Origin;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class PropertyTree {

    private final Map<String, QualifiedValue> values = new ConcurrentHashMap<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public Optional<QualifiedValue> read(String path) {
        return Optional.ofNullable(values.get(path));
    }

    public Subscription subscribe(String path, EnumSet<Origin> origins, Consumer<PropertyTreeChangeEvent> listener) {
        Listener l = new Listener(path, origins, listener);
        listeners.add(l);
        return () -> listeners.remove(l);
    }

    /**
     * Host side: sets a property from a plain value (maps, lists, strings, numbers, booleans, null) and tells
     * the property's subscribers, on the calling thread.
     */
    public void write(String path, Object value) {
        QualifiedValue qv = qualify(value);
        values.put(path, qv);
        for (Listener l : listeners) {
            if (l.path.equals(path) && l.origins.contains(Origin.Browser)) {
                l.consumer.accept(new PropertyTreeChangeEvent(qv));
            }
        }
    }

    private static QualifiedValue qualify(Object value) {
        if (value instanceof QualifiedValue qv) {
            return qv;
        }
        if (value instanceof Map<?, ?> map) {
            Map<String, QualifiedValue> qualified = new LinkedHashMap<>();
            map.forEach((k, v) -> qualified.put(String.valueOf(k), qualify(v)));
            return new BasicQualifiedValue(qualified);
        }
        if (value instanceof List<?> list) {
            return new BasicQualifiedValue(list.stream().map(PropertyTree::qualify).toArray(QualifiedValue[]::new));
        }
        return new BasicQualifiedValue(value);
    }

    public interface Subscription {
        void unsubscribe();
    }

    private record Listener(String path, EnumSet<Origin> origins, Consumer<PropertyTreeChangeEvent> consumer) {
    }
}
