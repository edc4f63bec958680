// Stand-in for the host client's hyperlink-looking button.
package com.garvozo.ignition.client.util.gui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Insets;
import javax.swing.Action;
import javax.swing.JButton;

public class LinkButton extends JButton {

    public LinkButton(Action action) {
        super(action);
        setBorderPainted(false);
        setContentAreaFilled(false);
        setFocusPainted(false);
        setMargin(new Insets(0, 0, 0, 0));
        setForeground(new Color(0x2C7FD6));
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setText("<html><u>" + action.getValue(Action.NAME) + "</u></html>");
    }
}
