// Stand-in for the host platform's "no such project" failure (old API generation).
package com.garvozo.ignition.common.project;

import com.garvozo.ignition.common.resourcecollection.ResourceCollectionNotFoundException;

public class ProjectNotFoundException extends ResourceCollectionNotFoundException {

    public ProjectNotFoundException(String projectName) {
        super(projectName);
    }
}
