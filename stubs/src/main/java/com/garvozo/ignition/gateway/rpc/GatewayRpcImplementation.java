// Stand-in for the host's gateway RPC implementation: the module's RPC implementation objects, kept by the
// interfaces they implement so that an in-process designer can call them directly.
package com.garvozo.ignition.gateway.rpc;

import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;

import java.util.LinkedHashMap;
import java.util.Map;

public final class GatewayRpcImplementation {

    private final Map<Class<?>, Object> implementations;

    private GatewayRpcImplementation(Map<Class<?>, Object> implementations) {
        this.implementations = Map.copyOf(implementations);
    }

    public static Builder newBuilder(ProtoRpcSerializer serializer) {
        return new Builder();
    }

    /** The implementation registered for `iface`, or null. */
    public <T> T getInterface(Class<T> iface) {
        return iface.cast(implementations.get(iface));
    }

    public static class Builder {
        private final Map<Class<?>, Object> implementations = new LinkedHashMap<>();

        private Builder() {
        }

        /** Registers `implementation` under each interface its class implements (in process no wire format is used). */
        public Builder addInterface(Object implementation, ProtoRpcSerializer serializer) {
            for (Class<?> c = implementation.getClass(); c != null; c = c.getSuperclass()) {
                for (Class<?> iface : c.getInterfaces()) {
                    implementations.putIfAbsent(iface, implementation);
                }
            }
            return this;
        }

        public GatewayRpcImplementation build() {
            return new GatewayRpcImplementation(implementations);
        }
    }
}
