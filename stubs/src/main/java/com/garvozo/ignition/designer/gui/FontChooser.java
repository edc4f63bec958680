// Stand-in for the host designer's font chooser: a dialog with family, style and size.
package com.garvozo.ignition.designer.gui;

import java.awt.Component;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public final class FontChooser {

    private FontChooser() {
    }

    /** The chosen font, or null when cancelled. */
    public static Font showFontChooser(Component parent, Font initial) {
        Font start = initial != null ? initial : new Font(Font.SANS_SERIF, Font.PLAIN, 12);
        JComboBox<String> family = new JComboBox<>(
            GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
        family.setSelectedItem(start.getFamily());
        JComboBox<String> style = new JComboBox<>(new String[]{"Plain", "Bold", "Italic", "Bold Italic"});
        style.setSelectedIndex(start.getStyle());
        JSpinner size = new JSpinner(new SpinnerNumberModel(start.getSize(), 1, 400, 1));
        JPanel panel = new JPanel(new GridLayout(3, 2, 4, 4));
        panel.add(new JLabel("Family"));
        panel.add(family);
        panel.add(new JLabel("Style"));
        panel.add(style);
        panel.add(new JLabel("Size"));
        panel.add(size);
        if (JOptionPane.showConfirmDialog(parent, panel, "Font", JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return null;
        }
        return new Font((String) family.getSelectedItem(), style.getSelectedIndex(), (Integer) size.getValue());
    }
}
