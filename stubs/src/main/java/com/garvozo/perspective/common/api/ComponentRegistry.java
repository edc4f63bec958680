// Stand-in for the host's Perspective component registry: the component types modules have registered.
package com.garvozo.perspective.common.api;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

public class ComponentRegistry {

    private final Map<String, ComponentDescriptor> components = new ConcurrentHashMap<>();

    public void registerComponent(ComponentDescriptor descriptor) {
        components.put(descriptor.id(), descriptor);
    }

    public void removeComponent(String id) {
        components.remove(id);
    }

    /** The image at the URL; a missing image (null URL) is a blank 64x64 placeholder. */
    public static Image fetchImage(URL url) {
        if (url == null) {
            return new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        }
        try {
            return ImageIO.read(url);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The descriptor of a component type, or null when none is registered. */
    public ComponentDescriptor get(String id) {
        return components.get(id);
    }
}
