// Stand-in for the host's Perspective component descriptor, built from one definition of a components file.
package com.garvozo.perspective.common.api;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;

public final class ComponentDescriptorImpl implements ComponentDescriptor {

    private final String id;
    private final JsonObject defaultProps;

    private ComponentDescriptorImpl(String id, JsonObject defaultProps) {
        this.id = id;
        this.defaultProps = defaultProps;
    }

    /**
     * A builder for the definition {"id": ..., "props": {...}}. The module id and the file's hash name where the
     * definition comes from; the stand-in needs neither.
     */
    public static ComponentBuilder fromJson(JsonObject definition, String moduleId, String hash) {
        return new ComponentBuilder(definition);
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public JsonObject defaultProps() {
        return defaultProps;
    }

    public static final class ComponentBuilder {

        private final JsonObject definition;

        private ComponentBuilder(JsonObject definition) {
            this.definition = definition;
        }

        public ComponentDescriptor build() {
            JsonElement id = definition.get("id");
            if (id == null || id.isJsonNull()) {
                throw new IllegalArgumentException("Component definition without id: " + definition);
            }
            JsonElement props = definition.get("props");
            return new ComponentDescriptorImpl(id.getAsString(),
                    props != null && props.isJsonObject() ? props.getAsJsonObject() : new JsonObject());
        }
    }
}
