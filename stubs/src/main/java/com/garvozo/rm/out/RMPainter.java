// Stand-in for the report engine's page painting: lays out a page's shapes and hands the drawing to an output (PDF, Java2D).
package com.garvozo.rm.out;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;

import com.garvozo.rm.shape.RMLineShape;
import com.garvozo.rm.shape.RMPage;
import com.garvozo.rm.shape.RMParentShape;
import com.garvozo.rm.shape.RMRectShape;
import com.garvozo.rm.shape.RMShape;
import com.garvozo.rm.shape.RMTableRow;
import com.garvozo.rm.shape.RMTextShape;

/**
 * Walks a page top-down in page coordinates (points, y downwards): the watermark first (behind), then each shape.
 * Table cells get a grid line around them.
 */
public abstract class RMPainter {
    private static final double PAD = 2;

    /** Width of the text in the shape's font. */
    protected abstract double textWidth(String text, RMShape font) throws IOException;

    /** Draws one line of text in the shape's font, gray 0 = black. */
    protected abstract void drawText(String text, double x, double baseline, RMShape font, float gray) throws IOException;

    protected abstract void drawRect(double x, double y, double width, double height) throws IOException;

    protected abstract void drawLine(double x1, double y1, double x2, double y2) throws IOException;

    /** Draws the image stretched over the box. */
    protected abstract void drawImage(BufferedImage image, double x, double y, double width, double height) throws IOException;

    /** Draws a shape that paints itself (charts, barcodes, images, ovals...): by default as a picture at 3x. */
    protected void drawGraphic(RMShape shape, double x, double y) throws IOException {
        int w = (int) Math.ceil(shape.getWidth() * 3), h = (int) Math.ceil(shape.getHeight() * 3);
        if (w <= 0 || h <= 0) {
            return;
        }
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.scale(3, 3);
        shape.paintShape(g);
        g.dispose();
        drawImage(image, x, y, shape.getWidth(), shape.getHeight());
    }

    public void paintPage(RMPage page) throws IOException {
        if (page.getWatermark() != null) {
            RMTextShape mark = new RMTextShape();
            mark.setFontSize(24);
            mark.setBold(true);
            double width = textWidth(page.getWatermark(), mark);
            while (width > page.getWidth() - 20 && mark.getFontSize() > 4) {
                mark.setFontSize(mark.getFontSize() * 0.95);
                width = textWidth(page.getWatermark(), mark);
            }
            drawText(page.getWatermark(), (page.getWidth() - width) / 2, page.getHeight() / 2, mark, 0.75f);
        }
        paintChildren(page, 0, 0);
    }

    private void paintChildren(RMParentShape parent, double ox, double oy) throws IOException {
        for (RMShape child : parent.getChildren()) {
            double x = ox + child.getX(), y = oy + child.getY();
            if (child.isGraphic()) {
                drawGraphic(child, x, y);
            } else if (child instanceof RMTextShape text) {
                paintText(text, x, y);
                if (parent instanceof RMTableRow || parent instanceof com.garvozo.rm.shape.RMCrossTab) {
                    drawRect(x, y, child.getWidth(), child.getHeight());
                }
            } else if (child instanceof RMRectShape) {
                drawRect(x, y, child.getWidth(), child.getHeight());
            } else if (child instanceof RMLineShape) {
                drawLine(x, y, x + child.getWidth(), y + child.getHeight());
            } else if (child instanceof RMParentShape group) {
                paintChildren(group, x, y);
            }
        }
    }

    private void paintText(RMTextShape shape, double x, double y) throws IOException {
        double size = shape.getFontSize();
        double baseline = y + PAD + size * 0.8;
        for (String line : shape.getText().split("\r?\n")) {
            double width = textWidth(line, shape);
            double left = switch (shape.getAlignment()) {
                case RMShape.ALIGN_CENTER -> x + (shape.getWidth() - width) / 2;
                case RMShape.ALIGN_RIGHT -> x + shape.getWidth() - PAD - width;
                default -> x + PAD;
            };
            drawText(line, left, baseline, shape, 0);
            baseline += size * 1.2;
        }
    }
}
