// Stand-in for the report engine's sort: a key and an order (-1 ascending, 1 descending).
package com.garvozo.rm.base;

import java.util.Comparator;
import java.util.List;

public class RMSort extends RMObject {
    public static final int ORDER_ASCEND = -1;
    public static final int ORDER_DESCEND = 1;

    private String key;
    private int order = ORDER_ASCEND;

    public RMSort(String key) {
        this.key = key;
    }

    public RMSort(String key, int order) {
        this.key = key;
        this.order = order;
    }

    public String getKey() { return key; }
    public int getOrder() { return order; }
    public void setOrder(int order) { this.order = order; }

    /** Compares elements by this sort's key value: numbers numerically, others by their text. */
    public Comparator<Object> comparator() {
        Comparator<Object> c = (a, b) -> {
            Object va = RMKey.getValue(a, key), vb = RMKey.getValue(b, key);
            if (va == null || vb == null) {
                return va == null ? (vb == null ? 0 : -1) : 1;
            }
            if (va instanceof Number na && vb instanceof Number nb) {
                return Double.compare(na.doubleValue(), nb.doubleValue());
            }
            return va instanceof Comparable && va.getClass() == vb.getClass()
                    ? ((Comparable<Object>) va).compareTo(vb) : va.toString().compareTo(vb.toString());
        };
        return order == ORDER_DESCEND ? c.reversed() : c;
    }

    public static void sort(List<Object> list, List<? extends RMSort> sorts) {
        for (int i = sorts.size() - 1; i >= 0; i--) {
            list.sort(sorts.get(i).comparator());
        }
    }
}
