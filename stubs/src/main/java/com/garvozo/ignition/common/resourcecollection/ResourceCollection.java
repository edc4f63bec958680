// Stand-in for the host platform's resource collection (a project, new API generation).
package com.garvozo.ignition.common.resourcecollection;

import java.util.Optional;

public interface ResourceCollection {

    String getName();

    boolean isEnabled();

    Optional<Resource> getResource(ResourcePath path);
}
