// Stand-in for the host platform's "no such project" failure.
package com.garvozo.ignition.common.resourcecollection;

public class ResourceCollectionNotFoundException extends Exception {

    public ResourceCollectionNotFoundException(String name) {
        super("Resource collection not found: " + name);
    }
}
