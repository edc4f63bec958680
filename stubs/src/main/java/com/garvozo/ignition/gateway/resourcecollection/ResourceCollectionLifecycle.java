// Stand-in for the host platform's per-project resource lifecycle: told when the project starts
// and stops and when its resources (of the factory's filter) are created, modified or deleted.
package com.garvozo.ignition.gateway.resourcecollection;

import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;

import java.util.List;

public abstract class ResourceCollectionLifecycle {

    private final RuntimeResourceCollection resourceCollection;

    protected ResourceCollectionLifecycle(RuntimeResourceCollection resourceCollection) {
        this.resourceCollection = resourceCollection;
    }

    public RuntimeResourceCollection getResourceCollection() {
        return resourceCollection;
    }

    protected abstract void onStartup(List<Resource> resources);

    protected abstract void onShutdown(List<ResourceId> resourceIds);

    protected abstract void onResourcesCreated(List<Resource> resources);

    protected abstract void onResourcesModified(List<Resource> resources);

    protected abstract void onResourcesDeleted(List<ResourceId> resourceIds);
}
