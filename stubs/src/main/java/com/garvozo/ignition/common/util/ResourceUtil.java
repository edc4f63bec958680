// Stand-in for the host platform's resource helper.
package com.garvozo.ignition.common.util;

import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.resourcecollection.Resource;

public final class ResourceUtil {

    private ResourceUtil() {
    }

    /** The resource's path below its resource type's root, e.g. "folder/report"; null for null. */
    public static String subPath(Resource resource) {
        return resource == null ? null : resource.getResourcePath().getPath().toString();
    }

    public static String subPath(ProjectResource resource) {
        return resource == null ? null : resource.getResourceId().getResourcePath().getPath().toString();
    }
}
