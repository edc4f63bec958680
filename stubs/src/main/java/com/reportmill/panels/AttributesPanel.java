// Stand-in for the legacy editor's attributes panel: a color panel whose picks set the fill (or the stroke) of the
// selected shapes, and a button to remove it.
package com.reportmill.panels;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import com.reportmill.editor.RMEditor;
import com.reportmill.graphics.RMColor;
import com.reportmill.graphics.RMFill;
import com.reportmill.graphics.RMStroke;
import com.reportmill.shape.RMShape;
import com.ribs.plus.RJColorPanel;

public class AttributesPanel {
    private static AttributesPanel shared;

    /** The legacy editor's color panel (the class the designer makes the shared color panel of). */
    public static class RMColorPanel extends RJColorPanel {
    }

    private JPanel ui;
    private final JRadioButton fill = new JRadioButton("Fill", true), stroke = new JRadioButton("Stroke");

    public static synchronized AttributesPanel shared() {
        if (shared == null) {
            shared = new AttributesPanel();
        }
        return shared;
    }

    /** The panel, 235 x 245 at design size. */
    public JComponent getUI() {
        if (ui == null) {
            RJColorPanel colors = RJColorPanel.getShared();
            colors.addColorListener(this::apply);
            ButtonGroup group = new ButtonGroup();
            group.add(fill);
            group.add(stroke);
            JButton none = new JButton("None");
            none.addActionListener(e -> apply(null));
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
            buttons.add(fill);
            buttons.add(stroke);
            buttons.add(none);
            ui = new JPanel(new BorderLayout());
            ui.add(buttons, BorderLayout.NORTH);
            ui.add(colors, BorderLayout.CENTER);
            ui.setSize(235, 245);
        }
        return ui;
    }

    /** Shows the panel for a non-zero value, hides it for 0. */
    public void setVisible(int visible) {
        getUI().setVisible(visible != 0);
    }

    /** Sets (or, for null, removes) the fill or stroke color of the main editor's selected shapes. */
    private void apply(Color color) {
        RMEditor editor = RMEditor.mainEditor();
        if (editor == null) {
            return;
        }
        for (RMShape shape : editor.getSelectedShapes()) {
            if (fill.isSelected()) {
                shape.setFill(color != null ? new RMFill(new RMColor(color)) : null);
            } else {
                shape.setStroke(color != null ? new RMStroke(new RMColor(color), 1) : null);
            }
        }
        editor.repaint();
    }
}
