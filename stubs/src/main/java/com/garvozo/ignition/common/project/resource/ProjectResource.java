// Stand-in for the host platform's old-generation project resource: a view of a Resource.
package com.garvozo.ignition.common.project.resource;

import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.resourcecollection.Resource;

public class ProjectResource {

    private final Resource resource;

    public ProjectResource(Resource resource) {
        this.resource = resource;
    }

    /** The resource's bytes, null for a folder. */
    public byte[] getData() {
        return resource.getData().map(ImmutableBytes::getBytes).orElse(null);
    }

    public boolean isFolder() {
        return resource.isFolder();
    }

    public String getProjectName() {
        return resource.getProjectName();
    }

    public String getFolderPath() {
        return resource.getFolderPath();
    }

    public String getResourceName() {
        return resource.getResourceName();
    }

    public ProjectResourceId getResourceId() {
        return resource.getResourceId();
    }
}
