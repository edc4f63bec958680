// Stand-in for the host's audit context: who acted (actor, scope) and from where (path).
package com.garvozo.ignition.gateway.audit;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.audit.AuditRecord;

import java.util.function.Supplier;

public class AuditContext {

    private final String actor;
    private final int scope;
    private final QualifiedPath path;

    public AuditContext(String actor, int scope, QualifiedPath path) {
        this.actor = actor;
        this.scope = scope;
        this.path = path;
    }

    /**
     * A context with actor "Unknown" and an empty path. It is handed out as a Supplier because the caller writes
     * {@code getAuditContext().orElseGet(AuditContext.unknown(0))}.
     */
    public static Supplier<AuditContext> unknown(int scope) {
        return () -> new AuditContext("Unknown", scope, QualifiedPath.of());
    }

    public String getActor() {
        return actor;
    }

    public int getScope() {
        return scope;
    }

    public QualifiedPath getPath() {
        return path;
    }

    /** A record builder filled with this context's actor, path and scope. */
    public AuditRecord.Builder toRecordBuilder() {
        return new AuditRecord.Builder()
            .setActor(actor)
            .setOriginatingSystem(path.toString())
            .setOriginatingContext(scope);
    }
}
