// Stand-in for the host platform's XML serializer, on java.beans.XMLEncoder: the objects added
// (Java beans) are written as one XML document, gzipped on request.
package com.garvozo.ignition.common.xmlserialization.serialization;

import com.garvozo.ignition.common.xmlserialization.SerializationException;

import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class XMLSerializer {

    private final List<Object> objects = new ArrayList<>();
    private final Map<Class<?>, SerializationDelegate<?>> delegates = new LinkedHashMap<>();

    /** Objects of the class are written as the delegate says. */
    public void addSerializationDelegate(Class<?> type, SerializationDelegate<?> delegate) {
        delegates.put(type, delegate);
    }

    public void addObject(Object object) {
        objects.add(object);
    }

    /** The added objects, gzipped if asked. */
    public byte[] serializeBinary(boolean gzip) throws SerializationException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (OutputStream out = gzip ? new GZIPOutputStream(bytes) : bytes) {
            write(out);
        } catch (IOException e) {
            throw new SerializationException("Could not serialize", e);
        }
        return bytes.toByteArray();
    }

    /** Adds the object and serializes everything added. */
    public byte[] serializeBinary(Object object, boolean gzip) throws SerializationException {
        addObject(object);
        return serializeBinary(gzip);
    }

    /** The added objects as XML text. */
    public String serialize() throws SerializationException {
        return new String(serializeBinary(false), StandardCharsets.UTF_8);
    }

    private void write(OutputStream out) throws SerializationException {
        List<Exception> problems = new ArrayList<>();
        XMLEncoder encoder = new XMLEncoder(out, "UTF-8", true, 0);
        encoder.setExceptionListener(problems::add);
        delegates.forEach((type, delegate) -> encoder.setPersistenceDelegate(type, delegate.getPersistenceDelegate()));
        objects.forEach(encoder::writeObject);
        encoder.close();
        if (!problems.isEmpty()) {
            throw new SerializationException("Could not serialize " + objects, problems.get(0));
        }
    }
}
