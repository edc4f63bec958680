// Stand-in for the legacy toolkit's panel: components placed at fixed bounds in a design size, moved and resized
// by their autosizing rule (see Ribs.Helper.setAutosizing) when the panel is larger or smaller.
package com.ribs;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class RJPanel extends JPanel {
    static final String AUTOSIZING = "RibsAutosizing";
    private static final String DESIGN_BOUNDS = "RibsDesignBounds";

    private final Dimension designSize;

    public RJPanel(int width, int height) {
        designSize = new Dimension(width, height);
        setLayout(new Autosizer());
        setSize(designSize);
    }

    /** A component added (again) takes its current bounds as its design bounds. */
    @Override
    protected void addImpl(Component comp, Object constraints, int index) {
        ((JComponent) comp).putClientProperty(DESIGN_BOUNDS, null);
        super.addImpl(comp, constraints, index);
    }

    /** The first component of the given name within this panel, at any depth, or null. */
    public Component get(String name) {
        return find(this, name);
    }

    private static Component find(Container container, String name) {
        for (Component c : container.getComponents()) {
            if (name.equals(c.getName())) {
                return c;
            }
            if (c instanceof Container child) {
                Component found = find(child, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** True when the object is a component (e.g. the source of a UI event) of the given name. */
    public boolean equals(Object object, String name) {
        return object instanceof Component c && name.equals(c.getName());
    }

    private class Autosizer implements LayoutManager {

        @Override
        public void addLayoutComponent(String name, Component comp) {
        }

        @Override
        public void removeLayoutComponent(Component comp) {
        }

        @Override
        public Dimension preferredLayoutSize(Container parent) {
            return new Dimension(designSize);
        }

        @Override
        public Dimension minimumLayoutSize(Container parent) {
            return new Dimension(designSize.width / 2, designSize.height / 2);
        }

        @Override
        public void layoutContainer(Container parent) {
            int dx = parent.getWidth() - designSize.width, dy = parent.getHeight() - designSize.height;
            for (Component c : parent.getComponents()) {
                JComponent jc = (JComponent) c;
                Rectangle design = (Rectangle) jc.getClientProperty(DESIGN_BOUNDS);
                if (design == null) {
                    design = c.getBounds();
                    jc.putClientProperty(DESIGN_BOUNDS, design);
                }
                String rule = (String) jc.getClientProperty(AUTOSIZING);
                String[] axes = (rule != null ? rule : "--~,--~").split(",");
                int[] h = share(axes[0], design.x, design.width, dx);
                int[] v = share(axes[1], design.y, design.height, dy);
                c.setBounds(h[0], v[0], h[1], v[1]);
            }
        }

        /** The position and size on one axis after the growth is shared among the rule's '~' parts. */
        private int[] share(String rule, int position, int size, int growth) {
            int flexible = (int) rule.chars().filter(ch -> ch == '~').count();
            int part = flexible == 0 ? 0 : growth / flexible;
            int newPosition = position + (rule.charAt(0) == '~' ? part : 0);
            int newSize = Math.max(0, size + (rule.charAt(1) == '~' ? part : 0));
            return new int[] {newPosition, newSize};
        }
    }
}
