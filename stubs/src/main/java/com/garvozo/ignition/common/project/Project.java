// Stand-in for the host platform's project (old API generation).
package com.garvozo.ignition.common.project;

import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;

import java.util.List;
import java.util.Optional;

/**
 * Gives a project's resources by path or type.
 */
public interface Project {

    String getName();

    boolean isEnabled();

    Optional<ProjectResource> getResource(ResourcePath path);

    List<ProjectResource> getResourcesOfType(ResourceType type);
}
