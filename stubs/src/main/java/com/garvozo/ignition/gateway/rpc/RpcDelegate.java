// Stand-in for the host's RPC delegate markers.
package com.garvozo.ignition.gateway.rpc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public final class RpcDelegate {

    private RpcDelegate() {
    }

    /** Marks an RPC method that a client may call when it holds the named permission. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface RunsOnClient {
        String clientPermissionId();
    }
}
