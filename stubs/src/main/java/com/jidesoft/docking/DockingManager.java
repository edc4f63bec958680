// Stand-in for JIDE's commercial com.jidesoft.docking: knows the dockable frames of a window by key.
package com.jidesoft.docking;

import java.util.LinkedHashMap;
import java.util.Map;

public class DockingManager {
    private final Map<String, DockableFrame> frames = new LinkedHashMap<>();

    public void addFrame(DockableFrame frame) {
        frames.put(frame.getKey(), frame);
    }

    /** Hides the frame with the given key; an unknown key does nothing. */
    public void hideFrame(String key) {
        DockableFrame frame = frames.get(key);
        if (frame != null) {
            frame.setVisible(false);
        }
    }
}
