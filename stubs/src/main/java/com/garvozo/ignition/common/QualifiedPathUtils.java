// Stand-in for the host platform's QualifiedPathUtils: parses tag history path strings.
package com.garvozo.ignition.common;

import java.util.ArrayList;
import java.util.List;

public final class QualifiedPathUtils {

    private QualifiedPathUtils() {
    }

    /**
     * Accepts "[provider]tag/path" (gives prov + tag), the qualified form "id:value:/id:value", or a
     * plain tag path (gives tag). Blank input gives null.
     */
    public static QualifiedPath toPathFromHistoricalString(String s) {
        if (s == null || s.isBlank()) {
            return null;
        }
        s = s.trim();
        if (s.startsWith("[")) {
            int end = s.indexOf(']');
            if (end < 0) {
                return null;
            }
            return QualifiedPath.of("prov", s.substring(1, end), "tag", s.substring(end + 1));
        }
        if (s.contains(":/")) {
            List<String> pairs = new ArrayList<>();
            for (String part : s.split(":/")) {
                int colon = part.indexOf(':');
                if (colon < 0) {
                    return null;
                }
                pairs.add(part.substring(0, colon));
                pairs.add(part.substring(colon + 1));
            }
            return QualifiedPath.of(pairs.toArray(new String[0]));
        }
        return QualifiedPath.of("tag", s);
    }
}
