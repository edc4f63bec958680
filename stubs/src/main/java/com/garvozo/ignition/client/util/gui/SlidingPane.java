// Stand-in for the host client's pane stack: panes are added in order and one of them (the first at the start)
// is shown, filling the pane.
package com.garvozo.ignition.client.util.gui;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class SlidingPane extends JPanel {

    private int selected;

    public SlidingPane() {
        super(new FillingLayout());
    }

    public void add(JComponent pane) {
        pane.setVisible(getComponentCount() == selected);
        super.add(pane);
    }

    @Override
    public void remove(int index) {
        super.remove(index);
        if (selected >= getComponentCount()) {
            setSelectedPane(Math.max(0, getComponentCount() - 1));
        }
    }

    /** Shows the pane of that index. */
    public void setSelectedPane(int index) {
        selected = index;
        for (int i = 0; i < getComponentCount(); i++) {
            getComponent(i).setVisible(i == index);
        }
        revalidate();
        repaint();
    }
}
