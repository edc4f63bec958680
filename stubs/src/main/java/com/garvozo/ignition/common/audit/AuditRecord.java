// Stand-in for the host's audit record: one audited event; built through AuditContext.toRecordBuilder().
package com.garvozo.ignition.common.audit;

import java.time.Instant;

public record AuditRecord(Instant timestamp, String actor, String action, String actionTarget, String actionValue,
                          String originatingSystem, int originatingContext, int statusCode) {

    public static class Builder {
        private String actor;
        private String action;
        private String actionTarget;
        private String actionValue;
        private String originatingSystem;
        private int originatingContext;
        private int statusCode;

        public Builder setActor(String actor) {
            this.actor = actor;
            return this;
        }

        public Builder setAction(String action) {
            this.action = action;
            return this;
        }

        public Builder setActionTarget(String actionTarget) {
            this.actionTarget = actionTarget;
            return this;
        }

        public Builder setActionValue(String actionValue) {
            this.actionValue = actionValue;
            return this;
        }

        public Builder setOriginatingSystem(String originatingSystem) {
            this.originatingSystem = originatingSystem;
            return this;
        }

        public Builder setOriginatingContext(int originatingContext) {
            this.originatingContext = originatingContext;
            return this;
        }

        public Builder setStatusCode(int statusCode) {
            this.statusCode = statusCode;
            return this;
        }

        /** The record, stamped with the current time. */
        public AuditRecord build() {
            return new AuditRecord(Instant.now(), actor, action, actionTarget, actionValue, originatingSystem,
                originatingContext, statusCode);
        }
    }
}
