// Stand-in for JIDE's commercial com.jidesoft.pane: a column of collapsible panes, full width, one below the other.
package com.jidesoft.pane;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.JPanel;

/** Stacks the added components top down, {@link #setGap gap} pixels apart; {@link #addExpansion} takes the rest. */
public class CollapsiblePanes extends JPanel {
    private int gap;
    private int nextRow;

    public CollapsiblePanes() {
        super(new GridBagLayout());
    }

    /** The space between two panes added after this call. */
    public void setGap(int gap) {
        this.gap = gap;
    }

    /** Adds a filler below the panes that takes the spare height, so the panes stay at the top. */
    public void addExpansion() {
        GridBagConstraints c = rowConstraints();
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        super.addImpl(Box.createGlue(), c, -1);
    }

    @Override
    protected void addImpl(Component comp, Object constraints, int index) {
        super.addImpl(comp, constraints instanceof GridBagConstraints ? constraints : rowConstraints(), index);
    }

    private GridBagConstraints rowConstraints() {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = nextRow++;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.NORTH;
        c.insets = new Insets(c.gridy == 0 ? 0 : gap, 0, 0, 0);
        return c;
    }
}
