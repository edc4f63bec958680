// Stand-in for the host platform's pen preview: draws a sample of a pen as the renderer that createRenderer builds
// for it would draw it (line, shapes, area, bar or dots, in the pen's colour and stroke). As a table cell renderer
// it ignores repaint requests; superRepaint() repaints it where it is a component of its own.
package com.garvozo.ignition.common.gui.chart;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import org.jfree.chart.renderer.xy.XYAreaRenderer;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYDotRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.renderer.xy.XYStepAreaRenderer;

/**
 * Each cell value goes through setPenObject, which keeps the renderer that createRenderer builds
 * for it, or null for a null value. paintComponent then reads that renderer's paint, stroke and
 * shape for series 0, item 0 and chooses a drawing by the renderer's class, checked in this order:
 * bar, area or step area, dots, then line and shape. A null renderer paints no sample.
 */
public abstract class AbstractPenStyleRenderer extends JComponent implements TableCellRenderer {

    private XYItemRenderer renderer;

    protected abstract XYItemRenderer createRenderer(Object penValue);

    public void setPenObject(Object pen) {
        renderer = pen == null ? null : createRenderer(pen);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                   int row, int column) {
        setPenObject(value);
        setOpaque(true);
        setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        return this;
    }

    @Override
    public void repaint(long tm, int x, int y, int width, int height) {
        // a cell renderer is painted by its table
    }

    @Override
    public void repaint(Rectangle r) {
        // a cell renderer is painted by its table
    }

    public void superRepaint() {
        super.repaint(0, 0, 0, getWidth(), getHeight());
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            if (isOpaque()) {
                g.setColor(getBackground());
                g.fillRect(0, 0, getWidth(), getHeight());
            }
            if (renderer == null) {
                return;
            }
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Paint paint = renderer.getItemPaint(0, 0);
            Stroke stroke = renderer.getItemStroke(0, 0);
            Shape shape = renderer.getItemShape(0, 0);
            int w = getWidth();
            int h = getHeight();
            int mid = h / 2;
            g.setPaint(paint);
            if (renderer instanceof XYBarRenderer) {
                g.fillRect(w / 2 - 6, 3, 12, h - 6);
            } else if (renderer instanceof XYAreaRenderer || renderer instanceof XYStepAreaRenderer) {
                g.fillPolygon(new int[]{4, w / 3, 2 * w / 3, w - 4, w - 4, 4}, new int[]{mid, 3, mid, 4, h - 2, h - 2},
                    6);
            } else if (renderer instanceof XYDotRenderer dots) {
                for (int x = 6; x < w - 4; x += 12) {
                    g.fillRect(x, mid - dots.getDotHeight() / 2, dots.getDotWidth(), dots.getDotHeight());
                }
            } else {
                boolean lines = !(renderer instanceof XYLineAndShapeRenderer r) || r.getItemLineVisible(0, 0);
                boolean shapes = renderer instanceof XYLineAndShapeRenderer r && r.getItemShapeVisible(0, 0);
                if (lines) {
                    g.setStroke(stroke);
                    g.drawLine(4, mid, w - 4, mid);
                }
                if (shapes) {
                    Shape at = AffineTransform.getTranslateInstance(w / 2.0, mid).createTransformedShape(shape);
                    if (((XYLineAndShapeRenderer) renderer).getItemShapeFilled(0, 0)) {
                        g.fill(at);
                    } else {
                        g.setStroke(stroke);
                        g.draw(at);
                    }
                }
            }
        } finally {
            g.dispose();
        }
    }
}
