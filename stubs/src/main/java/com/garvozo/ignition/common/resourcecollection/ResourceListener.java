// Stand-in for the host platform's resource listener (new API generation): told of the resources created,
// modified and deleted in a project, limited to the resource types of its filter.
package com.garvozo.ignition.common.resourcecollection;

import java.util.List;

public interface ResourceListener {

    void resourcesCreated(String projectName, List<ChangeOperation.CreateResourceOperation> operations);

    void resourcesModified(String projectName, List<ChangeOperation.ModifyResourceOperation> operations);

    void resourcesDeleted(String projectName, List<ChangeOperation.DeleteResourceOperation> operations);

    /** Which resource types the listener is told of; the default is every type. */
    default ResourceFilter getResourceFilter() {
        return ResourceFilter.newBuilder().build();
    }
}
