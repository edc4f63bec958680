// Stand-in for the host platform's gateway information RPC (module id "ignition").
package com.garvozo.ignition.common.rpc.impl;

import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;

import java.util.List;

public interface GatewayInfoRpc {

    ProtoRpcSerializer SERIALIZER = ProtoRpcSerializer.DEFAULT_INSTANCE;

    /** The names of the gateway's SMTP (e-mail) profiles. */
    List<String> getSmtpProfileNames();

    /** The names of the printers the gateway can print to. */
    List<String> getPrinterNames();
}
