// Stand-in for the host platform's security context of tag access: who reads (here only the
// system itself) and the locations the reads are attributed to. Immutable.
package com.garvozo.ignition.common.tags.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SecurityContext {

    /** The context of the work running on this thread, if any. */
    public static final ThreadLocal<SecurityContext> THREAD_LOCAL = new ThreadLocal<>();

    private static final SecurityContext SYSTEM = new SecurityContext(List.of());

    private final List<TagReferenceLocation> tagReferencePaths;

    private SecurityContext(List<TagReferenceLocation> tagReferencePaths) {
        this.tagReferencePaths = Collections.unmodifiableList(tagReferencePaths);
    }

    public static SecurityContext systemContext() {
        return SYSTEM;
    }

    /** A copy of this context that also names {@code location}. */
    public SecurityContext addTagReferencePath(TagReferenceLocation location) {
        List<TagReferenceLocation> paths = new ArrayList<>(tagReferencePaths);
        paths.add(location);
        return new SecurityContext(paths);
    }
}
