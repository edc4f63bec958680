// Stand-in for the host platform's ImmutableBytes: a read-only byte array.
package com.garvozo.ignition.common;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public final class ImmutableBytes {

    private final byte[] bytes;

    public ImmutableBytes(byte[] bytes) {
        this.bytes = bytes == null ? new byte[0] : bytes.clone();
    }

    public boolean hasBytes() {
        return bytes.length > 0;
    }

    /** A copy of the bytes. */
    public byte[] getBytes() {
        return bytes.clone();
    }

    /** The bytes of the stream, read to its end. */
    public static ImmutableBytes fromStream(InputStream in) throws IOException {
        return new ImmutableBytes(in.readAllBytes());
    }

    public InputStream getBytesAsStream() {
        return new ByteArrayInputStream(bytes);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ImmutableBytes && Arrays.equals(bytes, ((ImmutableBytes) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
