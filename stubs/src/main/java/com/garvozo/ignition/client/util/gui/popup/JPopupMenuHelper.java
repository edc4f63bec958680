// Stand-in for the host client's helper that opens a popup menu below a button when the button is pressed.
package com.garvozo.ignition.client.util.gui.popup;

import javax.swing.JButton;
import javax.swing.JPopupMenu;

public final class JPopupMenuHelper {

    private JPopupMenuHelper() {
    }

    public static void bind(JButton button, JPopupMenu popup) {
        button.addActionListener(e -> popup.show(button, 0, button.getHeight()));
    }
}
