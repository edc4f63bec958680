// Stand-in for the legacy toolkit's color panel: a grid of color swatches and a "More..." color chooser; its shared
// instance is of a configurable class.
package com.ribs.plus;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JPanel;

public class RJColorPanel extends JPanel {
    private static Class<?> sharedClass = RJColorPanel.class;
    private static RJColorPanel shared;

    private final List<Consumer<Color>> listeners = new ArrayList<>();
    private Color color = Color.BLACK;

    /** Eight hues in four shades, and a row of grays. */
    public RJColorPanel() {
        super(new BorderLayout(0, 4));
        JPanel swatches = new JPanel(new GridLayout(5, 8, 2, 2));
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 8; col++) {
                Color c = row == 4 ? Color.getHSBColor(0, 0, col / 7f)
                        : Color.getHSBColor(col / 8f, row < 2 ? 0.4f + 0.3f * row : 1f, row < 2 ? 1f : 1f - 0.3f * (row - 2));
                JButton swatch = new JButton();
                swatch.setBackground(c);
                swatch.setOpaque(true);
                swatch.setBorderPainted(false);
                swatch.setPreferredSize(new Dimension(20, 20));
                swatch.addActionListener(e -> setColor(c));
                swatches.add(swatch);
            }
        }
        JButton more = new JButton("More...");
        more.addActionListener(e -> {
            Color c = JColorChooser.showDialog(this, "Color", color);
            if (c != null) {
                setColor(c);
            }
        });
        add(swatches, BorderLayout.CENTER);
        add(more, BorderLayout.SOUTH);
    }

    /** The class the shared color panel is made of (a subclass of RJColorPanel). */
    public static synchronized void setSharedClass(Class<?> aClass) {
        sharedClass = aClass;
        shared = null;
    }

    public static synchronized RJColorPanel getShared() {
        if (shared == null) {
            try {
                shared = (RJColorPanel) sharedClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create color panel " + sharedClass.getName(), e);
            }
        }
        return shared;
    }

    public Color getColor() {
        return color;
    }

    /** Picks the color and tells the listeners. */
    public void setColor(Color newColor) {
        color = newColor;
        listeners.forEach(l -> l.accept(newColor));
    }

    /** Calls the listener with each color picked. */
    public void addColorListener(Consumer<Color> listener) {
        listeners.add(listener);
    }
}
