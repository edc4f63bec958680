// Stand-in for the host's Perspective component descriptor, built from one definition of a components file. In the
// designer a descriptor also carries its palette icon and thumbnail providers.
package com.garvozo.perspective.common.api;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;

import java.awt.Dimension;
import java.awt.Image;
import java.util.function.BiFunction;
import java.util.function.Function;
import javax.swing.Icon;

public final class ComponentDescriptorImpl implements ComponentDescriptor {

    private final String id;
    private final JsonObject defaultProps;
    private final Function<String, Icon> iconProvider;

    private ComponentDescriptorImpl(String id, JsonObject defaultProps, Function<String, Icon> iconProvider) {
        this.id = id;
        this.defaultProps = defaultProps;
        this.iconProvider = iconProvider;
    }

    /**
     * A builder for the definition {"id": ..., "props": {...}}. The module id and the file's hash name where the
     * definition comes from; the stand-in needs neither.
     */
    public static ComponentBuilder fromJson(JsonObject definition, String moduleId, String hash) {
        return new ComponentBuilder(definition, null);
    }

    /** A designer-side builder: with the providers of the palette icon (by id) and of the thumbnail (id, size). */
    public static ComponentBuilder fromJson(JsonObject definition, String moduleId, Function<String, Icon> iconProvider,
                                            BiFunction<String, Dimension, Image> thumbnailProvider, String hash) {
        return new ComponentBuilder(definition, iconProvider);
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public JsonObject defaultProps() {
        return defaultProps;
    }

    /** The palette icon, or null when the descriptor has no icon provider. */
    public Icon getIcon() {
        return iconProvider == null ? null : iconProvider.apply(id);
    }

    public static final class ComponentBuilder {

        private final JsonObject definition;
        private final Function<String, Icon> iconProvider;

        private ComponentBuilder(JsonObject definition, Function<String, Icon> iconProvider) {
            this.definition = definition;
            this.iconProvider = iconProvider;
        }

        public ComponentDescriptor build() {
            JsonElement id = definition.get("id");
            if (id == null || id.isJsonNull()) {
                throw new IllegalArgumentException("Component definition without id: " + definition);
            }
            JsonElement props = definition.get("props");
            return new ComponentDescriptorImpl(id.getAsString(),
                    props != null && props.isJsonObject() ? props.getAsJsonObject() : new JsonObject(),
                    iconProvider);
        }
    }
}
