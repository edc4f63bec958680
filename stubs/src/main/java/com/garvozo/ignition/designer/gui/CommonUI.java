// Stand-in for the host designer's UI helpers.
package com.garvozo.ignition.designer.gui;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;

public final class CommonUI {

    private CommonUI() {
    }

    /** Puts the buttons in one group, so only one is selected at a time. */
    public static ButtonGroup initButtonGroup(AbstractButton[] buttons) {
        ButtonGroup group = new ButtonGroup();
        for (AbstractButton b : buttons) {
            group.add(b);
        }
        return group;
    }
}
