// Stand-in for the host client's check box whose text states its value ("true" or "false").
package com.garvozo.ignition.client.util.gui;

import javax.swing.JCheckBox;

public class SelfDescribingCheckBox extends JCheckBox {

    public SelfDescribingCheckBox(boolean selected) {
        super(String.valueOf(selected), selected);
        addItemListener(e -> setText(String.valueOf(isSelected())));
    }
}
