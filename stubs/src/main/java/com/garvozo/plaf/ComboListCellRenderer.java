// Stand-in for the host platform's look-and-feel package com.garvozo.plaf: the list cell renderer of its combo boxes.
package com.garvozo.plaf;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/** A default list cell renderer with some room around the text, as combo box entries are drawn. */
public class ComboListCellRenderer extends DefaultListCellRenderer {
    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                                                  boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
        return this;
    }
}
