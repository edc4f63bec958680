// Stand-in for the host platform's resource path: a resource type and a '/'-separated path.
package com.garvozo.ignition.common.resourcecollection;

import com.garvozo.ignition.common.StringPath;

import java.io.Serializable;
import java.util.Objects;

public class ResourcePath implements Serializable {

    private final ResourceType resourceType;
    private final String path;

    public ResourcePath(ResourceType resourceType, String path) {
        this.resourceType = Objects.requireNonNull(resourceType);
        this.path = StringPath.parse(path).toString();
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    public StringPath getPath() {
        return StringPath.parse(path);
    }

    /** The path as text, e.g. "folder/report" (a resource is the folder of that path). */
    public String getFolderPath() {
        return path;
    }

    /** Whether this is the root folder of its resource type (the empty path). */
    public boolean isResourceTypeFolder() {
        return path.isEmpty();
    }

    /** The last path component. */
    public String getName() {
        return getPath().getLastPathComponent();
    }

    /** Old and new generation paths with the same type and path are equal. */
    @Override
    public boolean equals(Object o) {
        return o instanceof ResourcePath && resourceType.equals(((ResourcePath) o).resourceType)
            && path.equals(((ResourcePath) o).path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(resourceType, path);
    }

    @Override
    public String toString() {
        return resourceType + ":" + path;
    }
}
