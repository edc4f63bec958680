// Stand-in for the report engine's utilities: run flags set by the host, writing bytes to a file, a stream over bytes.
package com.garvozo.rm.base;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

public class RMUtils {
    /** Set by a host that runs the engine inside its own application. */
    public static boolean isApp;
    public static boolean isEmbedded;

    public static void writeBytes(byte[] bytes, String path) {
        try {
            Files.write(Path.of(path), bytes);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not write " + path, e);
        }
    }

    /** A stream over the bytes, unzipped when they are GZIP data; null for null bytes. */
    public static InputStream getInputStream(byte[] bytes) throws IOException {
        if (bytes == null) {
            return null;
        }
        if (bytes.length > 1 && (bytes[0] & 0xff) == 0x1f && (bytes[1] & 0xff) == 0x8b) {
            return new GZIPInputStream(new ByteArrayInputStream(bytes));
        }
        return new ByteArrayInputStream(bytes);
    }
}
