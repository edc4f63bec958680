// Stand-in for the host client's image loader: reads an image's bytes from a file path, else from the class path.
package com.garvozo.ignition.client.images;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class ImageLoader {

    private static final ImageLoader INSTANCE = new ImageLoader();

    private ImageLoader() {
    }

    public static ImageLoader getInstance() {
        return INSTANCE;
    }

    /** The image's bytes, or null when no file or class-path resource has that path. */
    public byte[] loadBytes(String path) {
        try {
            Path file = Path.of(path);
            if (Files.isRegularFile(file)) {
                return Files.readAllBytes(file);
            }
            String resource = path.startsWith("/") ? path.substring(1) : path;
            try (InputStream in = ImageLoader.class.getClassLoader().getResourceAsStream(resource)) {
                return in == null ? null : in.readAllBytes();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
