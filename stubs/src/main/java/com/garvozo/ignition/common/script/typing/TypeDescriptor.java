// Stand-in for the host platform's script type descriptor: the type of a script value for the script editor's
// hints; a dictionary descriptor lists its keys, each with an optional hint and a lazily supplied value type.
package com.garvozo.ignition.common.script.typing;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

public final class TypeDescriptor {

    public static final TypeDescriptor String = new TypeDescriptor("str", Map.of());
    public static final TypeDescriptor Boolean = new TypeDescriptor("bool", Map.of());
    public static final TypeDescriptor List = new TypeDescriptor("list", Map.of());
    public static final TypeDescriptor Dictionary = new TypeDescriptor("dict", Map.of());

    private final java.lang.String name;
    private final Map<java.lang.String, Item> items;

    private TypeDescriptor(java.lang.String name, Map<java.lang.String, Item> items) {
        this.name = name;
        this.items = items;
    }

    /** The descriptor of values of a Java class. */
    public static TypeDescriptor of(Class<?> type) {
        return new TypeDescriptor(type == null ? "object" : type.getName(), Map.of());
    }

    public java.lang.String getName() {
        return name;
    }

    /** A builder of a descriptor of the same type, starting with this one's keys. */
    public Builder toBuilder() {
        return new Builder(name, items);
    }

    @Override
    public java.lang.String toString() {
        return items.isEmpty() ? name : name + items.keySet();
    }

    /** A key of a dictionary: its hint (may be null) and the type of its value (may supply null when unknown). */
    public record Item(Object hint, Supplier<TypeDescriptor> type) {
    }

    public static final class Builder {
        private final java.lang.String name;
        private final Map<java.lang.String, Item> items;

        private Builder(java.lang.String name, Map<java.lang.String, Item> items) {
            this.name = name;
            this.items = new LinkedHashMap<>(items);
        }

        public Builder addItem(java.lang.String key) {
            return addItem(key, null);
        }

        public Builder addItem(java.lang.String key, Object hint) {
            return addItem(key, hint, () -> null);
        }

        public Builder addItem(java.lang.String key, Object hint, Supplier<TypeDescriptor> type) {
            items.put(key, new Item(hint, type));
            return this;
        }

        public TypeDescriptor build() {
            return new TypeDescriptor(name, java.util.Collections.unmodifiableMap(new LinkedHashMap<>(items)));
        }
    }
}
