// Stand-in for the engine toolkit's center layout: each child at its preferred size, centred in the container.
package com.garvozo.snap.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

public class CenterLayout implements LayoutManager {

    @Override
    public void addLayoutComponent(String name, Component comp) {
    }

    @Override
    public void removeLayoutComponent(Component comp) {
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        Insets in = parent.getInsets();
        int w = 0, h = 0;
        for (Component c : parent.getComponents()) {
            Dimension d = c.getPreferredSize();
            w = Math.max(w, d.width);
            h = Math.max(h, d.height);
        }
        return new Dimension(w + in.left + in.right, h + in.top + in.bottom);
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        return preferredLayoutSize(parent);
    }

    @Override
    public void layoutContainer(Container parent) {
        Insets in = parent.getInsets();
        int aw = parent.getWidth() - in.left - in.right, ah = parent.getHeight() - in.top - in.bottom;
        for (Component c : parent.getComponents()) {
            Dimension d = c.getPreferredSize();
            int w = Math.min(d.width, aw), h = Math.min(d.height, ah);
            c.setBounds(in.left + (aw - w) / 2, in.top + (ah - h) / 2, w, h);
        }
    }
}
