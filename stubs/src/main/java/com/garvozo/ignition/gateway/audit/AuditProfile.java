// Stand-in for the host's audit profile: keeps each record in memory and appends it as one line to its file.
package com.garvozo.ignition.gateway.audit;

import com.garvozo.ignition.common.audit.AuditRecord;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

public class AuditProfile {

    private final String name;
    private final Path file;
    private final List<AuditRecord> records = new ArrayList<>();

    /** @param file the file records are appended to, or null to keep them in memory only */
    public AuditProfile(String name, Path file) {
        this.name = name;
        this.file = file;
    }

    public String getName() {
        return name;
    }

    public synchronized void audit(AuditRecord record) throws IOException {
        records.add(record);
        if (file != null) {
            Files.writeString(file, record + System.lineSeparator(), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
    }

    /** The records audited since the start, oldest first. */
    public synchronized List<AuditRecord> getRecords() {
        return List.copyOf(records);
    }
}
