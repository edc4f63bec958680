// Stand-in for the host platform's old-generation resource filter (see the new
// com.garvozo.ignition.common.resourcecollection.ResourceFilter, which it converts to).
package com.garvozo.ignition.gateway.project;

import com.garvozo.ignition.common.resourcecollection.ResourceType;

import java.util.ArrayList;
import java.util.List;

public class ResourceFilter {

    private final int flags;
    private final List<ResourceType> types;

    public ResourceFilter(int flags, List<ResourceType> types) {
        this.flags = flags;
        this.types = List.copyOf(types);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public com.garvozo.ignition.common.resourcecollection.ResourceFilter toResourceCollectionFilter() {
        return new com.garvozo.ignition.common.resourcecollection.ResourceFilter(flags, types);
    }

    public static class Builder {
        private final List<ResourceType> types = new ArrayList<>();

        public Builder addResourceType(ResourceType type) {
            types.add(type);
            return this;
        }

        public ResourceFilter build() {
            return new ResourceFilter(0, types);
        }
    }
}
