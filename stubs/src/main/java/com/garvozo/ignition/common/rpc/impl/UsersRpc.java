// Stand-in for the host platform's user source RPC (module id "ignition").
package com.garvozo.ignition.common.rpc.impl;

import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;
import com.garvozo.ignition.common.user.UserSourceMeta;

import java.util.Collection;

public interface UsersRpc {

    ProtoRpcSerializer SERIALIZER = ProtoRpcSerializer.DEFAULT_INSTANCE;

    Collection<UserSourceMeta> getUserSources();

    /** The roles that the users of the named user source hold. */
    Collection<String> getRoles(String userSource);
}
