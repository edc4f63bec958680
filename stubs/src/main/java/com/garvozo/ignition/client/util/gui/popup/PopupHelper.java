// Stand-in for the host client's popup helper: once bound, pressing the button shows the content in a popup
// below the button (its right edge at the button's right edge when rightAligned), with the given insets around it.
package com.garvozo.ignition.client.util.gui.popup;

import java.awt.BorderLayout;
import java.awt.Insets;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

public class PopupHelper {

    private final JButton button;
    private final JComponent content;
    private final boolean rightAligned;
    private final JPopupMenu popup = new JPopupMenu();

    public PopupHelper(JButton button, JComponent content, boolean rightAligned, Insets insets) {
        this.button = button;
        this.content = content;
        this.rightAligned = rightAligned;
        popup.setLayout(new BorderLayout());
        popup.setBorder(BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right));
    }

    /** Makes the button open the popup. */
    public void bind() {
        button.addActionListener(e -> showPopup());
    }

    public void showPopup() {
        if (content.getParent() != popup) {
            popup.add(content, BorderLayout.CENTER);
        }
        popup.pack();
        int x = rightAligned ? button.getWidth() - popup.getPreferredSize().width : 0;
        popup.show(button, x, button.getHeight());
    }

    public void hidePopup() {
        popup.setVisible(false);
    }
}
