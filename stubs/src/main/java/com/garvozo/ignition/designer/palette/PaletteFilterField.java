// Stand-in for the host designer's palette filter: a text field; typing keeps the palette items
// whose text contains what was typed (ignoring case) and hides empty categories.
package com.garvozo.ignition.designer.palette;

import com.jidesoft.filter.Filter;
import com.jidesoft.pane.CollapsiblePanes;

import java.awt.Component;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class PaletteFilterField extends JTextField {

    private final CollapsiblePanes panes;

    public PaletteFilterField(CollapsiblePanes panes) {
        super(10);
        this.panes = panes;
        setToolTipText("Filter");
        getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                apply();
            }

            public void removeUpdate(DocumentEvent e) {
                apply();
            }

            public void changedUpdate(DocumentEvent e) {
                apply();
            }
        });
    }

    private void apply() {
        String text = getText().trim().toLowerCase();
        Filter<String> filter = value -> value == null || !value.toLowerCase().contains(text);
        for (Component c : panes.getComponents()) {
            if (c instanceof FilterableCategoryPane pane) {
                if (text.isEmpty()) {
                    pane.clearFilter();
                } else {
                    pane.setVisible(pane.filter(filter));
                }
            }
        }
        panes.revalidate();
        panes.repaint();
    }
}
