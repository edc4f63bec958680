// Stand-in for the host platform's resource collection (a project, new API generation).
package com.garvozo.ignition.common.resourcecollection;

import java.util.Collection;
import java.util.Optional;

public interface ResourceCollection {

    String getName();

    boolean isEnabled();

    Optional<Resource> getResource(ResourcePath path);

    /** The resources and folders directly inside the folder at the path; empty when there is no such folder. */
    Optional<Collection<Resource>> browse(ResourcePath path);
}
