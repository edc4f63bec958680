// Stand-in for the host's JSON schema helpers used in OpenAPI route descriptions.
package com.garvozo.ignition.gateway.dataroutes.openapi;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.RecordComponent;
import java.util.Collection;

public final class SchemaUtil {

    private SchemaUtil() {
    }

    /** An object schema with one property per record component (or instance field), described by @Description. */
    public static JsonObject fromType(Class<?> type) {
        SchemaBuilder builder = builder().type(JsonType.OBJECT);
        if (type.isRecord()) {
            for (RecordComponent c : type.getRecordComponents()) {
                builder.property(c.getName(), jsonType(c.getType()), description(c));
            }
        } else {
            for (Field f : type.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    builder.property(f.getName(), jsonType(f.getType()), description(f));
                }
            }
        }
        return builder.build();
    }

    public static SchemaBuilder builder() {
        return new SchemaBuilder();
    }

    private static String description(AnnotatedElement element) {
        Description d = element.getAnnotation(Description.class);
        return d == null ? null : d.value();
    }

    private static JsonType jsonType(Class<?> c) {
        if (c == String.class || c == char.class || c == Character.class || c.isEnum()) {
            return JsonType.STRING;
        }
        if (c == boolean.class || c == Boolean.class) {
            return JsonType.BOOLEAN;
        }
        if (c == int.class || c == long.class || c == short.class || c == byte.class
            || c == Integer.class || c == Long.class || c == Short.class || c == Byte.class) {
            return JsonType.INTEGER;
        }
        if (c.isPrimitive() || Number.class.isAssignableFrom(c)) {
            return JsonType.NUMBER;
        }
        if (c.isArray() || Collection.class.isAssignableFrom(c)) {
            return JsonType.ARRAY;
        }
        return JsonType.OBJECT;
    }

    public static class SchemaBuilder {
        private final JsonObject schema = new JsonObject();
        private final JsonObject properties = new JsonObject();

        public SchemaBuilder type(JsonType type) {
            schema.addProperty("type", type.toString());
            return this;
        }

        public SchemaBuilder property(String name, JsonType type, String description) {
            JsonObject property = new JsonObject();
            property.addProperty("type", type.toString());
            if (description != null) {
                property.addProperty("description", description);
            }
            properties.add(name, property);
            return this;
        }

        public JsonObject build() {
            if (properties.unwrap().size() > 0) {
                schema.add("properties", properties);
            }
            return schema;
        }
    }
}
