// Stand-in for the Vision designer's component palette: the groups of palette items, in the order added.
// Listeners (the window workspace's palette view) hear when a group is added.
package com.garvozo.vision.api.designer.palette;

import java.util.ArrayList;
import java.util.List;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class Palette {
    private final List<PaletteItemGroup> groups = new ArrayList<>();
    private final List<ChangeListener> listeners = new ArrayList<>();

    public void addGroup(PaletteItemGroup group) {
        groups.add(group);
        for (ChangeListener l : new ArrayList<>(listeners)) {
            l.stateChanged(new ChangeEvent(this));
        }
    }

    public List<PaletteItemGroup> getGroups() {
        return new ArrayList<>(groups);
    }

    public void addChangeListener(ChangeListener l) {
        listeners.add(l);
    }
}
