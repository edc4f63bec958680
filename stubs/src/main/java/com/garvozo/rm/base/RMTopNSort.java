// Stand-in for the report engine's top-N sort: keep the first count elements by the key, optionally the rest as "others".
package com.garvozo.rm.base;

public class RMTopNSort extends RMSort {
    private final int count;
    private final boolean includeOthers;

    public RMTopNSort(String key, int order, int count, boolean includeOthers) {
        super(key, order);
        this.count = count;
        this.includeOthers = includeOthers;
    }

    public int getCount() { return count; }
    public boolean getIncludeOthers() { return includeOthers; }
}
