// Stand-in for the host platform's RPC serializer: RPC arguments, results and push payloads are
// encoded with Java serialization (java.io.Serializable values, e.g. the own data objects and
// Jython's PyDictionary), so a call hands over copies as a remote call would.
package com.garvozo.ignition.common.rpc.proto;

import com.garvozo.ignition.common.rpc.PushNotificationDeserializer;
import com.garvozo.ignition.common.rpc.PushNotificationSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.UncheckedIOException;

public final class ProtoRpcSerializer {

    public static final ProtoRpcSerializer DEFAULT_INSTANCE = new ProtoRpcSerializer();

    private ProtoRpcSerializer() {
    }

    public byte[] encode(Object value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new UncheckedIOException("Value cannot be sent: " + value, e);
        }
        return bytes.toByteArray();
    }

    public Object decode(byte[] bytes) {
        try (ObjectInputStream in = new LoaderObjectInputStream(new ByteArrayInputStream(bytes))) {
            return in.readObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public PushNotificationSerializer asPushNotificationSerializer() {
        return this::encode;
    }

    public PushNotificationDeserializer asPushNotificationDeserializer() {
        return this::decode;
    }

    /** Resolves classes through the thread's context loader first (module classes). */
    private static final class LoaderObjectInputStream extends ObjectInputStream {
        LoaderObjectInputStream(InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader != null) {
                try {
                    return Class.forName(desc.getName(), false, loader);
                } catch (ClassNotFoundException ignored) {
                    // fall back to the default resolution
                }
            }
            return super.resolveClass(desc);
        }
    }
}
