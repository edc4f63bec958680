// Stand-in for the host platform's project resource (new API generation): a folder, or a
// resource with data bytes, at a path of a resource type in one project.
package com.garvozo.ignition.common.resourcecollection;

import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;

import java.util.Optional;

public final class Resource {

    private final ProjectResourceId resourceId;
    private final ImmutableBytes data;
    private final String documentation;

    /** {@code data} null makes a folder. */
    public Resource(String collectionName, ResourcePath path, ImmutableBytes data, String documentation) {
        this.resourceId = new ProjectResourceId(collectionName, path.getResourceType(), path.getPath().toString());
        this.data = data;
        this.documentation = documentation;
    }

    public boolean isFolder() {
        return data == null;
    }

    public Optional<ImmutableBytes> getData() {
        return Optional.ofNullable(data);
    }

    /** A ProjectResourceId, so that callers of either API generation can use it. */
    public ProjectResourceId getResourceId() {
        return resourceId;
    }

    public ResourcePath getResourcePath() {
        return resourceId.getResourcePath();
    }

    public ResourceType getResourceType() {
        return resourceId.getResourceType();
    }

    public String getProjectName() {
        return resourceId.getResourceCollectionName();
    }

    public String getFolderPath() {
        return resourceId.getFolderPath();
    }

    public String getResourceName() {
        return getResourcePath().getName();
    }

    public String getDocumentation() {
        return documentation;
    }

    @Override
    public String toString() {
        return "Resource[" + resourceId + "]";
    }
}
