// Stand-in for the host designer's mergeable menu bar: top-level menus by id with order numbers;
// the designer merges its own bar with those of module hooks and the active workspace.
package com.garvozo.ignition.designer.model.menu;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.JMenuBar;

public class MenuBarMerge {

    private final String id;
    private final List<JMenuMerge.Entry> entries = new ArrayList<>();

    public MenuBarMerge(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void add(JMenuMerge menu) {
        add(entries.stream().mapToInt(JMenuMerge.Entry::order).max().orElse(0) + 1, menu);
    }

    public void add(int order, JMenuMerge menu) {
        entries.add(new JMenuMerge.Entry(order, menu));
    }

    /** This bar with the other bar's menus merged in; the other's order is kept for new menus. */
    public MenuBarMerge merge(MenuBarMerge other) {
        MenuBarMerge merged = new MenuBarMerge(id);
        merged.entries.addAll(entries);
        if (other == null) {
            return merged;
        }
        for (JMenuMerge.Entry e : other.entries) {
            JMenuMerge menu = (JMenuMerge) e.item();
            int at = JMenuMerge.indexOfSubMenu(merged.entries, menu.getId());
            if (at >= 0) {
                JMenuMerge.Entry mine = merged.entries.get(at);
                merged.entries.set(at, new JMenuMerge.Entry(mine.order(), ((JMenuMerge) mine.item()).merge(menu)));
            } else {
                merged.entries.add(e);
            }
        }
        return merged;
    }

    public JMenuBar toJMenuBar() {
        JMenuBar bar = new JMenuBar();
        List<JMenuMerge.Entry> sorted = new ArrayList<>(entries);
        sorted.sort(Comparator.comparingInt(JMenuMerge.Entry::order));
        sorted.forEach(e -> bar.add(((JMenuMerge) e.item()).toJMenu()));
        return bar;
    }
}
