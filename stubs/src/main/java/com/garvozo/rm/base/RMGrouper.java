// Stand-in for the report engine's grouper: a table's list of groupings, outermost first, the last one being the
// table's dataset key (its details). Passes the groupings' property changes on to its own listeners.
package com.garvozo.rm.base;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class RMGrouper extends RMObject {
    private List<RMGrouping> groupings = new ArrayList<>();
    private transient PropertyChangeListener relay = e -> firePropertyChange(e.getPropertyName(), e.getOldValue(), e.getNewValue());

    public List<RMGrouping> getGroupings() { return groupings; }
    public int getGroupingCount() { return groupings.size(); }
    public RMGrouping getGrouping(int index) { return groupings.get(index); }
    public String getGroupingKey(int index) { return groupings.get(index).getKey(); }

    public int indexOf(String key) {
        for (int i = 0; i < groupings.size(); i++) {
            if (groupings.get(i).getKey() != null && groupings.get(i).getKey().equals(key)) {
                return i;
            }
        }
        return -1;
    }

    public RMGrouping addGrouping(RMGrouping grouping, int index) {
        groupings.add(Math.min(index, groupings.size()), grouping);
        grouping.addPropertyChangeListener(relay);
        firePropertyChange("Grouping", null, grouping);
        return grouping;
    }

    public void removeGrouping(int index) {
        RMGrouping grouping = groupings.remove(index);
        grouping.removePropertyChangeListener(relay);
        firePropertyChange("Grouping", grouping, null);
    }

    public void moveGrouping(int from, int to) {
        groupings.add(to, groupings.remove(from));
        firePropertyChange("Grouping", null, null);
    }

    @Override
    public RMGrouper clone() {
        RMGrouper copy = (RMGrouper) super.clone();
        copy.relay = e -> copy.firePropertyChange(e.getPropertyName(), e.getOldValue(), e.getNewValue());
        copy.groupings = new ArrayList<>();
        for (RMGrouping g : groupings) {
            RMGrouping gc = g.clone();
            gc.addPropertyChangeListener(copy.relay);
            copy.groupings.add(gc);
        }
        return copy;
    }
}
