// Stand-in for the host client's mouse adapter: presses and popup triggers (on press or release, whichever the
// platform uses) with the point in the component and the click count or modifiers.
package com.garvozo.ignition.client.util.gui;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public abstract class CommonMouseAdapter extends MouseAdapter {

    @Override
    public void mousePressed(MouseEvent e) {
        if (e.isPopupTrigger()) {
            onPopupTrigger(e, e.getPoint(), e.getClickCount());
        } else {
            onPress(e, e.getPoint(), e.getModifiersEx());
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger()) {
            onPopupTrigger(e, e.getPoint(), e.getClickCount());
        }
    }

    protected void onPress(MouseEvent event, Point pointInComponent, int modifiersEx) {
    }

    protected void onPopupTrigger(MouseEvent event, Point pointInComponent, int clickCount) {
    }
}
