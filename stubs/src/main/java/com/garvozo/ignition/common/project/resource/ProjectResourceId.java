// Stand-in for the host platform's old-generation resource id. It is a ResourceId, and equal to
// the ResourceId of the same project, type and path, so map keys of either kind agree.
package com.garvozo.ignition.common.project.resource;

import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourceType;

public class ProjectResourceId extends ResourceId {

    public ProjectResourceId(String projectName, ResourceType type, String path) {
        super(projectName, type, path);
    }

    public String getProjectName() {
        return getResourceCollectionName();
    }
}
