// Stand-in for the Vision module's base component: a panel with the "cursorCode" property that
// CommonBeanInfo.addCursorCode() describes (a java.awt.Cursor type shown while the mouse is over it).
package com.garvozo.vision.api.client.components.model;

import java.awt.Cursor;
import java.awt.LayoutManager;

import javax.swing.JPanel;

public class AbstractVisionPanel extends JPanel {
    private int cursorCode = Cursor.DEFAULT_CURSOR;

    public AbstractVisionPanel() {
    }

    public AbstractVisionPanel(LayoutManager layout) {
        super(layout);
    }

    public int getCursorCode() {
        return cursorCode;
    }

    public void setCursorCode(int cursorCode) {
        int old = this.cursorCode;
        this.cursorCode = cursorCode;
        setCursor(Cursor.getPredefinedCursor(cursorCode));
        firePropertyChange("cursorCode", old, cursorCode);
    }
}
