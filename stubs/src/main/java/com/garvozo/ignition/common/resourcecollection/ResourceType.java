// Stand-in for the host platform's resource type: a module id and a type id.
package com.garvozo.ignition.common.resourcecollection;

import java.io.Serializable;

public record ResourceType(String moduleId, String typeId) implements Serializable {

    public ResourcePath rootPath() {
        return new ResourcePath(this, "");
    }

    public ResourcePath subPath(String path) {
        return new ResourcePath(this, path);
    }

    @Override
    public String toString() {
        return moduleId + "/" + typeId;
    }
}
