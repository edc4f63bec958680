// Stand-in for the host designer's enabler: a toggle button enables (or, inverted, disables) the
// given components as it is selected.
package com.garvozo.ignition.designer.gui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

public class EnablerItemListener implements ItemListener {

    private final AbstractButton button;
    private final boolean inverted;
    private final JComponent[] components;

    private EnablerItemListener(AbstractButton button, boolean inverted, JComponent... components) {
        this.button = button;
        this.inverted = inverted;
        this.components = components;
    }

    /** Installs the listener and applies the button's current state. */
    public static EnablerItemListener install(AbstractButton button, boolean inverted, JComponent... components) {
        EnablerItemListener listener = new EnablerItemListener(button, inverted, components);
        button.addItemListener(listener);
        listener.apply();
        return listener;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        apply();
    }

    private void apply() {
        boolean enabled = button.isSelected() != inverted;
        for (JComponent c : components) {
            c.setEnabled(enabled);
        }
    }
}
