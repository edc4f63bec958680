// Stand-in for the host platform's list renderer of series shapes: draws each java.awt.Shape value centred, in
// the colour getShapeColor() gives.
package com.garvozo.ignition.common.gui.chart;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * The rendered value is kept only when it is a Shape, so any other value, null included, paints
 * just the background; shapes are filled unscaled at the centre.
 */
public abstract class AbstractShapeRenderer extends JComponent implements ListCellRenderer<Object> {

    private Shape shape;

    protected AbstractShapeRenderer() {
        setPreferredSize(new Dimension(40, 18));
    }

    protected abstract Color getShapeColor();

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                                                  boolean cellHasFocus) {
        shape = value instanceof Shape s ? s : null;
        setOpaque(true);
        setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
        return this;
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
            if (shape != null) {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setColor(getShapeColor());
                g.fill(AffineTransform.getTranslateInstance(getWidth() / 2.0, getHeight() / 2.0)
                    .createTransformedShape(shape));
            }
        } finally {
            g.dispose();
        }
    }
}
