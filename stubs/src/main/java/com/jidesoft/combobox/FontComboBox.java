// Stand-in for JIDE's commercial com.jidesoft.combobox: a combo box choosing the family of a font.
package com.jidesoft.combobox;

import java.awt.Font;
import java.awt.GraphicsEnvironment;

import javax.swing.JComboBox;

/** Lists the font families of this machine; the selected font is the given font in the chosen family. */
public class FontComboBox extends JComboBox<String> {
    private Font font;

    public FontComboBox(Font font) {
        super(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
        setSelectedFont(font);
    }

    public Font getSelectedFont() {
        Object family = getSelectedItem();
        return family == null || font == null ? font : new Font(family.toString(), font.getStyle(), font.getSize());
    }

    public void setSelectedFont(Font font) {
        this.font = font;
        if (font != null) {
            setSelectedItem(font.getFamily());
        }
    }
}
