// Stand-in for the report engine's utilities: writing bytes to a file.
package com.garvozo.rm.base;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class RMUtils {

    public static void writeBytes(byte[] bytes, String path) {
        try {
            Files.write(Path.of(path), bytes);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not write " + path, e);
        }
    }
}
