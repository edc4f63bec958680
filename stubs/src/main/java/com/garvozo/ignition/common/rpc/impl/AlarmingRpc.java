// Stand-in for the host platform's alarming RPC (module id "ignition"): what a client may ask the gateway's alarm
// system.
package com.garvozo.ignition.common.rpc.impl;

import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;

import java.util.List;

public interface AlarmingRpc {

    ProtoRpcSerializer SERIALIZER = ProtoRpcSerializer.DEFAULT_INSTANCE;

    /** The names of the gateway's alarm journals. */
    List<String> getAlarmJournals() throws Exception;
}
