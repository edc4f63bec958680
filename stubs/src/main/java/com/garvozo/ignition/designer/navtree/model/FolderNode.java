// Stand-in for the host designer's folder node constants: the project tree's order of resources
// (folders first, then by name, ignoring case).
package com.garvozo.ignition.designer.navtree.model;

import com.garvozo.ignition.common.resourcecollection.Resource;

import java.util.Comparator;

public final class FolderNode {

    public static final Comparator<Resource> RESOURCE_COMPARATOR =
        Comparator.comparing((Resource r) -> !r.isFolder())
            .thenComparing(r -> r.getResourceName().toLowerCase())
            .thenComparing(Resource::getFolderPath);

    private FolderNode() {
    }
}
