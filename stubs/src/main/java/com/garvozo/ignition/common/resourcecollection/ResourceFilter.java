// Stand-in for the host platform's resource filter: which resource types a loaded collection
// shows. The int flags of the host are taken but not kept; no types means all types.
package com.garvozo.ignition.common.resourcecollection;

import java.util.ArrayList;
import java.util.List;

public class ResourceFilter {

    private final List<ResourceType> types;

    public ResourceFilter(int flags, List<ResourceType> types) {
        this.types = List.copyOf(types);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public List<ResourceType> getResourceTypes() {
        return types;
    }

    public boolean accepts(ResourceType type) {
        return types.isEmpty() || types.contains(type);
    }

    public static class Builder {
        private final List<ResourceType> types = new ArrayList<>();
        private int flags;

        public Builder addResourceType(ResourceType type) {
            types.add(type);
            return this;
        }

        /** The host's application scope flags; passed on as the filter's flags. */
        public Builder setApplicationScope(int scope) {
            this.flags = scope;
            return this;
        }

        public ResourceFilter build() {
            return new ResourceFilter(flags, types);
        }
    }
}
