// Stand-in for the host platform's resource id: collection (project) name, type and path.
// The old-generation ProjectResourceId extends it, so keys of either kind find each other.
package com.garvozo.ignition.common.resourcecollection;

import java.io.Serializable;
import java.util.Objects;

public class ResourceId implements Serializable {

    private final String collectionName;
    private final ResourcePath resourcePath;

    public ResourceId(String collectionName, ResourceType type, String path) {
        this.collectionName = collectionName;
        this.resourcePath = new ResourcePath(type, path);
    }

    public String getResourceCollectionName() {
        return collectionName;
    }

    public ResourceType getResourceType() {
        return resourcePath.getResourceType();
    }

    public ResourcePath getResourcePath() {
        return resourcePath;
    }

    /** The resource's path, e.g. "Sales/Daily". */
    public String getFolderPath() {
        return resourcePath.getPath().toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceId && Objects.equals(collectionName, ((ResourceId) o).collectionName)
            && resourcePath.equals(((ResourceId) o).resourcePath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(collectionName, resourcePath);
    }

    @Override
    public String toString() {
        return collectionName + ":" + resourcePath;
    }
}
