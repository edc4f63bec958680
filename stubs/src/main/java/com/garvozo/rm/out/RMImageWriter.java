// Stand-in for the report engine's image output: pages drawn with Java2D, written as PNG or JPEG by ImageIO.
package com.garvozo.rm.out;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import com.garvozo.rm.shape.RMDocument;
import com.garvozo.rm.shape.RMPage;
import com.garvozo.rm.shape.RMShape;

public class RMImageWriter extends RMPainter {
    private final Graphics2D g;

    private RMImageWriter(Graphics2D g) {
        this.g = g;
    }

    /** Paints the page onto the graphics in page coordinates (points). */
    public static void paintPage(Graphics2D g, RMPage page) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setStroke(new BasicStroke(0.5f));
        try {
            new RMImageWriter(g).paintPage(page);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** All pages stacked top to bottom in one image of the format ("png" or "jpeg"). */
    public static byte[] getAllPagesBytes(RMDocument doc, String format) {
        int width = 1, height = 0;
        for (RMPage page : doc.getPages()) {
            width = Math.max(width, (int) Math.ceil(page.getWidth()));
            height += (int) Math.ceil(page.getHeight());
        }
        BufferedImage image = new BufferedImage(width, Math.max(height, 1), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        for (RMPage page : doc.getPages()) {
            paintPage((Graphics2D) g.create(), page);
            g.translate(0, (int) Math.ceil(page.getHeight()));
        }
        g.dispose();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, format, out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException("Could not write " + format + " image", e);
        }
    }

    private Font font(RMShape shape) {
        int style = (shape.isBold() ? Font.BOLD : 0) | (shape.isItalic() ? Font.ITALIC : 0);
        return new Font(Font.SANS_SERIF, style, 1).deriveFont((float) shape.getFontSize());
    }

    @Override
    protected double textWidth(String text, RMShape shape) {
        return g.getFontMetrics(font(shape)).getStringBounds(text, g).getWidth();
    }

    @Override
    protected void drawText(String text, double x, double baseline, RMShape shape, float gray) {
        g.setColor(new Color(gray, gray, gray));
        g.setFont(font(shape));
        g.drawString(text, (float) x, (float) baseline);
    }

    @Override
    protected void drawRect(double x, double y, double width, double height) {
        g.setColor(Color.BLACK);
        g.draw(new Rectangle2D.Double(x, y, width, height));
    }

    @Override
    protected void drawImage(BufferedImage image, double x, double y, double width, double height) {
        g.drawImage(image, (int) Math.round(x), (int) Math.round(y), (int) Math.round(width), (int) Math.round(height), null);
    }

    @Override
    protected void drawGraphic(RMShape shape, double x, double y) {
        Graphics2D sg = (Graphics2D) g.create();
        sg.translate(x, y);
        shape.paintShape(sg);
        sg.dispose();
    }

    @Override
    protected void drawLine(double x1, double y1, double x2, double y2) {
        g.setColor(Color.BLACK);
        g.draw(new Line2D.Double(x1, y1, x2, y2));
    }
}
