/*
 * Arranges a container's children in equal-width cells of one shared height. It picks one of three
 * layouts from how many minimum-width columns fit the current width: a single stacked column, one
 * row, or a wrapping grid. layoutContainer places the children, and preferredLayoutSize repeats
 * the same three-way choice so the reported size matches the placement.
 */
package com.garvozo.reporting.designer.workspace.data.queries;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;

public class ColumnLayout implements LayoutManager {

    /**
     * Must be positive, since both layout methods divide the container width by it.
     */
    private final int minColumnWidth;

    public ColumnLayout(int minColumnWidth) {
        this.minColumnWidth = minColumnWidth;
    }

    /**
     * Returns early with no children. When fewer than two minimum columns fit, each child spans
     * the full width in one vertical stack.
     */
    public void layoutContainer(Container parent) {

        int count = parent.getComponentCount();
        int width = parent.getWidth();
        int cols = width / minColumnWidth;

        if (count < 1)
            return;

        // Every cell takes the first child's preferred height; the other children's heights are
        // ignored.
        int h = parent.getComponent(0).getPreferredSize().height;

        if (cols <= 1) {
            int y = 0;

            for (int c = 0; c < count; c++) {
                Component comp = parent.getComponent(c);
                comp.setBounds(0, y, width, h);
                y += h;
            }
        } else if (count <= cols) {
            int w = width / count;
            int x = 0;

            for (int c = 0; c < count; c++) {
                Component comp = parent.getComponent(c);
                comp.setBounds(x, 0, w, h);
                x += w;
            }
        } else {
            // Grid case: with width 500, minimum 150 and 7 children, cols is 3 and w is 166, so
            // child 4 lands at x 166, y h.
            int w = width / cols;

            for (int c = 0; c < count; c++) {
                Component comp = parent.getComponent(c);
                int x = (c % cols) * w;
                int y = (c / cols) * h;
                comp.setBounds(x, y, w, h);
            }

        }
    }

    public void addLayoutComponent(String name, Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
    }

    public Dimension preferredLayoutSize(Container parent) {
        int count = parent.getComponentCount();
        int width = parent.getWidth();
        int cols = width / minColumnWidth;

        int h = count == 0 ? 0 : parent.getComponent(0).getPreferredSize().height;

        if (cols <= 1) {
            return new Dimension(minColumnWidth, h * count);
        } else if (count <= cols) {
            return new Dimension(minColumnWidth * cols, h);
        } else {
            // Ceiling division gives the row count: 7 children in 3 columns gives (7 + 2) / 3 = 3
            // rows.
            int rows = (count + cols - 1) / cols;
            return new Dimension(minColumnWidth * cols, h * rows);
        }
    }

    public Dimension minimumLayoutSize(Container parent) {
        return preferredLayoutSize(parent);
    }
}
