// Stand-in for the report engine's shape imager: draws a shape (e.g. a page) into an image on a background colour.
package com.garvozo.rm.shape;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import com.garvozo.rm.out.RMImageWriter;

public class RMShapeImager {
    private Color color;

    public void setColor(Color color) {
        this.color = color;
    }

    public BufferedImage createImage(RMShape shape) {
        BufferedImage image = new BufferedImage(Math.max(1, (int) Math.ceil(shape.getWidth())),
                Math.max(1, (int) Math.ceil(shape.getHeight())), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        if (color != null) {
            g.setColor(color);
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
        }
        RMPage page;
        if (shape instanceof RMPage p) {
            page = p;
        } else {
            page = new RMPage(shape.getWidth(), shape.getHeight());
            RMShape copy = shape.clone();
            copy.setX(0);
            copy.setY(0);
            page.addChild(copy);
        }
        RMImageWriter.paintPage(g, page);
        g.dispose();
        return image;
    }
}
