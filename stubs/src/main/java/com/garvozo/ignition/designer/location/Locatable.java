// Stand-in for the host designer's locatable: something that can show and go to a location.
package com.garvozo.ignition.designer.location;

public interface Locatable {

    /** Adds path elements that describe the location. */
    default void updateLocationRenderer(LocationRenderingInfo builder, Location location) {
    }

    /** Shows the location (opens its editor and the part it names). */
    void locate(Location location);
}
