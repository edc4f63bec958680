// Stand-in for the host designer's drag starter: dragging the mouse on a component starts its
// transfer handler's drag (buttons do not start drags by themselves).
package com.garvozo.ignition.designer.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

public class DragInitiatorListener extends MouseAdapter {

    private MouseEvent pressed;

    public static void install(JComponent component) {
        DragInitiatorListener listener = new DragInitiatorListener();
        component.addMouseListener(listener);
        component.addMouseMotionListener(listener);
    }

    @Override
    public void mousePressed(MouseEvent e) {
        pressed = e;
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        if (pressed != null && pressed.getPoint().distance(e.getPoint()) > 5) {
            JComponent c = (JComponent) e.getSource();
            TransferHandler handler = c.getTransferHandler();
            if (handler != null) {
                handler.exportAsDrag(c, pressed, TransferHandler.COPY);
            }
            pressed = null;
        }
    }
}
