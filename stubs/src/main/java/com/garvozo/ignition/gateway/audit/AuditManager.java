// Stand-in for the host's audit manager. Settings:
//   audit.profile  name of the audit profile every project audits to; unset = no auditing
//   audit.file     file the profile appends its records to (relative to the working folder); unset = memory only
package com.garvozo.ignition.gateway.audit;

import java.nio.file.Path;
import java.util.Optional;
import java.util.Properties;

public class AuditManager {

    private final AuditProfile profile;

    public AuditManager(Properties settings) {
        String name = settings.getProperty("audit.profile", "").trim();
        String file = settings.getProperty("audit.file", "").trim();
        profile = name.isEmpty() ? null : new AuditProfile(name, file.isEmpty() ? null : Path.of(file));
    }

    /** The project's audit profile, or null when auditing is off. */
    public AuditProfile getProfileForProject(String project) {
        return profile;
    }

    /** The audit context of the current caller; the stand-in host has no signed-in sessions, so there is none. */
    public Optional<AuditContext> getAuditContext() {
        return Optional.empty();
    }
}
