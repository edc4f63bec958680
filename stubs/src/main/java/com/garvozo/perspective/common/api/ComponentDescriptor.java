// Stand-in for the host's Perspective component descriptor: a registered component type.
package com.garvozo.perspective.common.api;

import com.garvozo.ignition.common.gson.JsonObject;

public interface ComponentDescriptor {

    /** The component type, e.g. "ia.reporting.report-viewer". */
    String id();

    /** The default prop values a new component of this type starts with. */
    JsonObject defaultProps();
}
