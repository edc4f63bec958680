// Stand-in for the host client's colour picker panel: a colour chooser on the given selection model.
package com.garvozo.ignition.client.util.gui.color.picker;

import java.awt.BorderLayout;
import javax.swing.JColorChooser;
import javax.swing.JPanel;
import javax.swing.colorchooser.ColorSelectionModel;

public class ColorPickerPanel extends JPanel {

    public ColorPickerPanel(ColorSelectionModel model) {
        super(new BorderLayout());
        JColorChooser chooser = new JColorChooser(model);
        chooser.setPreviewPanel(new JPanel());
        add(chooser, BorderLayout.CENTER);
    }
}
