// Stand-in for the host designer's workspace listener: told when an editor tab is selected,
// opened or closed.
package com.garvozo.ignition.designer.tabbedworkspace;

public interface TabbedWorkspaceListener {

    /** The selected editor; null when the home tab or no tab is selected. */
    void editorSelected(ResourceEditor<?> editor);

    void editorOpened(ResourceEditor<?> editor);

    default void editorClosed(ResourceEditor<?> editor) {
    }
}
