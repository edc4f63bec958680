// Stand-in for the host platform's resource change operations (new API generation): a resource created,
// modified or deleted.
package com.garvozo.ignition.common.resourcecollection;

public abstract class ChangeOperation {

    private final ResourceId resourceId;

    protected ChangeOperation(ResourceId resourceId) {
        this.resourceId = resourceId;
    }

    public ResourceId getResourceId() {
        return resourceId;
    }

    public static class CreateResourceOperation extends ChangeOperation {
        private final Resource resource;

        public CreateResourceOperation(Resource resource) {
            super(resource.getResourceId());
            this.resource = resource;
        }

        /** The new resource. */
        public Resource getResource() {
            return resource;
        }
    }

    public static class ModifyResourceOperation extends ChangeOperation {
        private final Resource resource;

        public ModifyResourceOperation(Resource resource) {
            super(resource.getResourceId());
            this.resource = resource;
        }

        /** The resource as it is after the change. */
        public Resource getResource() {
            return resource;
        }
    }

    public static class DeleteResourceOperation extends ChangeOperation {
        public DeleteResourceOperation(ResourceId resourceId) {
            super(resourceId);
        }
    }
}
