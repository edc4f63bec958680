// Stand-in for the host client's panel for scroll panes: it can track the viewport's width, and scrolls by a
// set block increment.
package com.garvozo.ignition.client.util.gui;

import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import javax.swing.JPanel;
import javax.swing.Scrollable;

public class ScrollablePanel extends JPanel implements Scrollable {

    private boolean tracksViewportWidth;
    private int blockIncrement = 10;

    public ScrollablePanel(LayoutManager layout) {
        super(layout);
    }

    public void setScrollableTracksViewportWidth(boolean tracksViewportWidth) {
        this.tracksViewportWidth = tracksViewportWidth;
        revalidate();
    }

    public void setScrollableBlockIncrement(int blockIncrement) {
        this.blockIncrement = blockIncrement;
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        return blockIncrement;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        return blockIncrement;
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        return tracksViewportWidth;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        return false;
    }
}
