// Stand-in for the host client's ready-made proxies of the platform's own RPC interfaces (module id "ignition").
package com.garvozo.ignition.client.rpc;

import com.garvozo.ignition.client.gateway_interface.GatewayConnection;
import com.garvozo.ignition.common.rpc.impl.DatasourceRpc;
import com.garvozo.ignition.common.rpc.impl.GatewayInfoRpc;
import com.garvozo.ignition.common.rpc.impl.UsersRpc;

public final class PlatformRpcInstances {

    public static final DatasourceRpc DATASOURCE_RPC =
        GatewayConnection.getRpcInterface(DatasourceRpc.SERIALIZER, GatewayConnection.PLATFORM_MODULE_ID,
            DatasourceRpc.class);
    public static final GatewayInfoRpc GATEWAY_INFO_RPC =
        GatewayConnection.getRpcInterface(GatewayInfoRpc.SERIALIZER, GatewayConnection.PLATFORM_MODULE_ID,
            GatewayInfoRpc.class);
    public static final UsersRpc USERS_RPC =
        GatewayConnection.getRpcInterface(UsersRpc.SERIALIZER, GatewayConnection.PLATFORM_MODULE_ID, UsersRpc.class);

    private PlatformRpcInstances() {
    }
}
