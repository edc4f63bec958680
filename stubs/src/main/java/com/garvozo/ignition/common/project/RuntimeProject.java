// Stand-in for the host platform's runtime project (old API generation): a view of the same
// project folder as the new-generation RuntimeResourceCollection.
package com.garvozo.ignition.common.project;

import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Each call forwards to the wrapped collection, and any resources found are wrapped in
 * ProjectResource. validateOrThrow turns the collection's IllegalStateException into a
 * ProjectInvalidException with the same message.
 */
public class RuntimeProject implements Project {

    private final RuntimeResourceCollection collection;

    public RuntimeProject(RuntimeResourceCollection collection) {
        this.collection = collection;
    }

    @Override
    public String getName() {
        return collection.getName();
    }

    @Override
    public boolean isEnabled() {
        return collection.isEnabled();
    }

    public boolean isRunnable() {
        return collection.isRunnable();
    }

    public RuntimeProject validateOrThrow() throws ProjectInvalidException {
        try {
            collection.validateOrThrow();
        } catch (IllegalStateException e) {
            throw new ProjectInvalidException(e.getMessage());
        }
        return this;
    }

    @Override
    public Optional<ProjectResource> getResource(ResourcePath path) {
        return collection.getResource(path).map(ProjectResource::new);
    }

    @Override
    public List<ProjectResource> getResourcesOfType(ResourceType type) {
        return collection.getResourcesOfType(type).stream().map(ProjectResource::new).collect(Collectors.toList());
    }
}
