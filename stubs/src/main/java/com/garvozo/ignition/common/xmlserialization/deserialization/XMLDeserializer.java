// Stand-in for the host platform's XML deserializer, on java.beans.XMLDecoder. Accepts plain
// and gzipped bytes.
package com.garvozo.ignition.common.xmlserialization.deserialization;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.xmlserialization.SerializationException;

import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;

public class XMLDeserializer {

    public DeserializationContext deserialize(byte[] bytes) throws SerializationException {
        return deserialize(new ByteArrayInputStream(bytes));
    }

    /**
     * Reads every root object. Problems the decoder can step over become warnings; input that
     * yields no object at all but has problems fails.
     */
    public DeserializationContext deserialize(InputStream in) throws SerializationException {
        List<Object> roots = new ArrayList<>();
        List<SerializationException> warnings = new ArrayList<>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try (XMLDecoder decoder = new XMLDecoder(unzipped(in), null,
            e -> warnings.add(new SerializationException(String.valueOf(e.getMessage()), e)),
            loader != null ? loader : XMLDeserializer.class.getClassLoader())) {
            while (true) {
                try {
                    roots.add(decoder.readObject());
                } catch (ArrayIndexOutOfBoundsException end) {
                    break;
                }
            }
        } catch (IOException e) {
            throw new SerializationException("Could not read serialized data", e);
        }
        if (roots.isEmpty() && !warnings.isEmpty()) {
            throw new SerializationException("Could not deserialize data", warnings.get(0));
        }
        return new DeserializationContext(roots, warnings);
    }

    private static InputStream unzipped(InputStream in) throws IOException {
        BufferedInputStream buffered = new BufferedInputStream(in);
        buffered.mark(2);
        int b1 = buffered.read();
        int b2 = buffered.read();
        buffered.reset();
        return b1 == 0x1f && b2 == 0x8b ? new GZIPInputStream(buffered) : buffered;
    }

    /** The first root object (or null); warnings go to the logger. */
    public static Object deserialize(XMLDeserializer deserializer, byte[] bytes, org.slf4j.Logger log)
        throws SerializationException {
        return firstRoot(deserializer, bytes, w -> log.warn("Deserialization warning", w));
    }

    public static Object deserialize(XMLDeserializer deserializer, byte[] bytes, org.apache.log4j.Logger log)
        throws SerializationException {
        return firstRoot(deserializer, bytes, w -> log.warn("Deserialization warning", w));
    }

    public static Object deserialize(XMLDeserializer deserializer, byte[] bytes, LoggerEx log)
        throws SerializationException {
        return firstRoot(deserializer, bytes, w -> log.getLogger().warn("Deserialization warning", w));
    }

    private static Object firstRoot(XMLDeserializer deserializer, byte[] bytes, Consumer<SerializationException> warn)
        throws SerializationException {
        DeserializationContext ctx = deserializer.deserialize(bytes);
        ctx.getWarnings().forEach(warn);
        return ctx.getRootObjects().isEmpty() ? null : ctx.getRootObjects().get(0);
    }
}
