// Stand-in for the host client's focus listener that selects a text field's whole text when it gains focus.
package com.garvozo.ignition.client.util.gui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

public final class SelectAllOnFocusListener extends FocusAdapter {

    private SelectAllOnFocusListener() {
    }

    public static void install(JTextComponent field) {
        field.addFocusListener(new SelectAllOnFocusListener());
    }

    @Override
    public void focusGained(FocusEvent e) {
        JTextComponent field = (JTextComponent) e.getComponent();
        SwingUtilities.invokeLater(field::selectAll);
    }
}
