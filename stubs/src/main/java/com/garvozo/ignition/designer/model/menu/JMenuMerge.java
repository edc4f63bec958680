// Stand-in for the host designer's mergeable menu: a menu described by id, whose items carry an
// order number. Menus with the same id from several sources (the designer, module hooks,
// workspaces) are merged into one JMenu, items sorted by their order numbers.
package com.garvozo.ignition.designer.model.menu;

import com.garvozo.ignition.common.BundleUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class JMenuMerge {

    private final String id;
    private final String nameKey;
    /** Each item is an Action, a JMenuItem, a JMenuMerge or null (a separator). */
    final List<Entry> entries = new ArrayList<>();

    record Entry(int order, Object item) {
    }

    public JMenuMerge(String id) {
        this(id, null);
    }

    public JMenuMerge(String id, String nameKey) {
        this.id = id;
        this.nameKey = nameKey;
    }

    public String getId() {
        return id;
    }

    public void add(Action action) {
        add(nextOrder(), action);
    }

    public void add(JMenuItem item) {
        add(nextOrder(), (Object) item);
    }

    public void add(JMenuMerge menu) {
        add(nextOrder(), menu);
    }

    public void addSeparator() {
        add(nextOrder(), (Object) null);
    }

    public void add(int order, Action action) {
        add(order, (Object) action);
    }

    public void add(int order, JMenuMerge menu) {
        add(order, (Object) menu);
    }

    private void add(int order, Object item) {
        entries.add(new Entry(order, item));
    }

    private int nextOrder() {
        return entries.stream().mapToInt(Entry::order).filter(o -> o != Integer.MAX_VALUE).max().orElse(0) + 1;
    }

    /** This menu with the other menu's items merged in (sub-menus of the same id merge too). */
    public JMenuMerge merge(JMenuMerge other) {
        JMenuMerge merged = new JMenuMerge(id, nameKey != null ? nameKey : other.nameKey);
        merged.entries.addAll(entries);
        for (Entry e : other.entries) {
            if (e.item() instanceof JMenuMerge sub) {
                int at = indexOfSubMenu(merged.entries, sub.id);
                if (at >= 0) {
                    Entry mine = merged.entries.get(at);
                    merged.entries.set(at, new Entry(mine.order(), ((JMenuMerge) mine.item()).merge(sub)));
                    continue;
                }
            }
            merged.entries.add(e);
        }
        return merged;
    }

    static int indexOfSubMenu(List<Entry> entries, String id) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).item() instanceof JMenuMerge m && m.id.equals(id)) {
                return i;
            }
        }
        return -1;
    }

    public JMenu toJMenu() {
        JMenu menu = new JMenu(BundleUtil.get().getString(nameKey != null ? nameKey : id));
        List<Entry> sorted = new ArrayList<>(entries);
        sorted.sort(Comparator.comparingInt(Entry::order));
        for (Entry e : sorted) {
            if (e.item() == null) {
                menu.addSeparator();
            } else if (e.item() instanceof Action a) {
                menu.add(a);
            } else if (e.item() instanceof JMenuMerge m) {
                menu.add(m.toJMenu());
            } else {
                menu.add((JMenuItem) e.item());
            }
        }
        return menu;
    }
}
