// Stand-in for the host platform's old-generation resource path; equal to the new-generation
// path of the same type and path.
package com.garvozo.ignition.common.project.resource;

import com.garvozo.ignition.common.resourcecollection.ResourceType;

public class ResourcePath extends com.garvozo.ignition.common.resourcecollection.ResourcePath {

    public ResourcePath(ResourceType resourceType, String path) {
        super(resourceType, path);
    }
}
