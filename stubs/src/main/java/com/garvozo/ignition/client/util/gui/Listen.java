// Stand-in for the host client's listener shortcuts.
package com.garvozo.ignition.client.util.gui;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.beans.PropertyChangeEvent;
import java.util.function.Consumer;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;

public final class Listen {

    private Listen() {
    }

    /** Calls back with each newly selected item of the combo box. */
    @SuppressWarnings("unchecked")
    public static <T> void toCombobox(JComboBox<T> combo, Consumer<T> onSelected) {
        combo.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                onSelected.accept((T) e.getItem());
            }
        });
    }

    public static void toProperty(Component component, String property, Consumer<PropertyChangeEvent> onChange) {
        component.addPropertyChangeListener(property, onChange::accept);
    }

    public static void toAction(AbstractButton button, Runnable onAction) {
        button.addActionListener(e -> onAction.run());
    }
}
