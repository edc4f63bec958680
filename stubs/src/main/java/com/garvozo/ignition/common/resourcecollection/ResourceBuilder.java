// Stand-in for the host platform's resource builder (new API generation): the data, documentation and application
// scope of a resource being written at a path of a project.
package com.garvozo.ignition.common.resourcecollection;

import com.garvozo.ignition.common.ImmutableBytes;

public class ResourceBuilder {

    private final String projectName;
    private final ResourcePath path;
    private ImmutableBytes data;
    private String documentation;

    public ResourceBuilder(String projectName, ResourcePath path) {
        this.projectName = projectName;
        this.path = path;
    }

    public ResourceBuilder putData(byte[] bytes) {
        return putData(new ImmutableBytes(bytes));
    }

    public ResourceBuilder putData(ImmutableBytes bytes) {
        this.data = bytes;
        return this;
    }

    public ResourceBuilder setDocumentation(String documentation) {
        this.documentation = documentation;
        return this;
    }

    /** The host's scope flags (gateway, designer, client); taken, not kept. */
    public ResourceBuilder setApplicationScope(int applicationScope) {
        return this;
    }

    public ResourcePath getResourcePath() {
        return path;
    }

    public ImmutableBytes getData() {
        return data;
    }

    public String getDocumentation() {
        return documentation;
    }

    /** The resource as built; without data it is a folder. */
    public Resource build() {
        return new Resource(projectName, path, data, documentation);
    }
}
