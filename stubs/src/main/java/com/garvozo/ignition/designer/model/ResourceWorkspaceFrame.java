// Stand-in for the host designer's workspace frame: a docked frame (a JIDE DockableFrame) that a
// workspace shows while it is the active one.
package com.garvozo.ignition.designer.model;

public interface ResourceWorkspaceFrame {

    default boolean isInitiallyVisible() {
        return true;
    }
}
