// Stand-in for the report engine's grouping: a key a table groups its list by, whether the group has header,
// details and summary rows, and its sorts (a list of sorts or one top-N sort). Fires property changes.
package com.garvozo.rm.base;

import java.util.ArrayList;
import java.util.List;

public class RMGrouping extends RMObject {
    private String key;
    private boolean hasHeader, hasDetails, hasSummary;
    private List<RMSort> sorts = new ArrayList<>();
    /** An empty top-N sort (no key, count 0) until one is set: the panels read it unchecked. */
    private RMTopNSort topNSort = new RMTopNSort(null, -1, 0, false);

    public RMGrouping(String key) {
        this.key = key;
    }

    public String getKey() { return key; }
    public void setKey(String key) { String old = this.key; this.key = key; firePropertyChange("Key", old, key); }
    public boolean getHasHeader() { return hasHeader; }
    public void setHasHeader(boolean b) { hasHeader = b; firePropertyChange("HasHeader", !b, b); }
    public boolean getHasDetails() { return hasDetails; }
    public void setHasDetails(boolean b) { hasDetails = b; firePropertyChange("HasDetails", !b, b); }
    public boolean getHasSummary() { return hasSummary; }
    public void setHasSummary(boolean b) { hasSummary = b; firePropertyChange("HasSummary", !b, b); }

    public RMTopNSort getTopNSort() { return topNSort; }
    public void setTopNSort(RMTopNSort sort) { topNSort = sort; firePropertyChange("TopNSort", null, sort); }

    public int getSortCount() { return sorts.size(); }
    public RMSort getSort(int index) { return sorts.get(index); }
    public List<RMSort> getSorts() { return sorts; }
    public void addSort(String key) { addSort(new RMSort(key)); }
    public void addSort(RMSort sort) { sorts.add(sort); firePropertyChange("Sort", null, sort); }
    public void removeSort(int index) { firePropertyChange("Sort", sorts.remove(index), null); }
    public void removeAllSorts() { sorts.clear(); firePropertyChange("Sort", null, null); }

    public void moveSort(int from, int to) {
        sorts.add(to, sorts.remove(from));
        firePropertyChange("Sort", null, null);
    }

    @Override
    public RMGrouping clone() {
        RMGrouping copy = (RMGrouping) super.clone();
        copy.sorts = new ArrayList<>(sorts);
        return copy;
    }
}
