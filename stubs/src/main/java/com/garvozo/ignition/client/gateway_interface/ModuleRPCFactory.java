// Stand-in for the host client's older RPC proxy factory: a proxy with the default serializer.
package com.garvozo.ignition.client.gateway_interface;

import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;

public final class ModuleRPCFactory {

    private ModuleRPCFactory() {
    }

    public static <T> T create(String moduleId, Class<T> iface) {
        return GatewayConnection.getRpcInterface(ProtoRpcSerializer.DEFAULT_INSTANCE, moduleId, iface);
    }
}
