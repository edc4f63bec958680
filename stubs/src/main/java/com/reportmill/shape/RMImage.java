// Stand-in for the legacy editor's image shape: image bytes (PNG, JPEG, GIF...) drawn in its frame; archived as
// <image-shape x y width height><fill type="image" resource="BASE64 OF THE BYTES"/>...</image-shape>.
package com.reportmill.shape;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Base64;

import javax.imageio.ImageIO;

import com.reportmill.base.RMArchiver;
import com.ribs.RXArchiver;
import com.ribs.RXElement;

public class RMImage extends RMShape {
    private byte[] bytes;
    private BufferedImage image;

    public RMImage() {
    }

    /** An image shape of the image's own size (in pixels as points). */
    public RMImage(byte[] bytes) {
        setBytes(bytes);
        if (image != null) {
            setSize(image.getWidth(), image.getHeight());
        }
    }

    public byte[] getBytes() { return bytes; }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
        try {
            image = bytes == null ? null : ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException e) {
            image = null;
        }
    }

    @Override
    public void paintShape(Graphics2D g) {
        super.paintShape(g);
        if (image != null) {
            g.drawImage(image, 0, 0, (int) Math.round(getWidth()), (int) Math.round(getHeight()), null);
        } else {
            g.setColor(Color.LIGHT_GRAY);
            g.draw(new Rectangle2D.Double(0, 0, getWidth(), getHeight()));
        }
    }

    @Override
    public String getXMLName() {
        return "image-shape";
    }

    /** The image fill goes first, so that it is the first fill of the element. */
    @Override
    public RXElement toXML(RXArchiver archiver) {
        RXElement e = super.toXML(archiver);
        if (bytes != null) {
            RXElement fill = new RXElement("fill");
            fill.add("type", "image");
            fill.add("resource", Base64.getEncoder().encodeToString(bytes));
            e.add(0, fill);
        }
        return e;
    }

    @Override
    public Object fromXML(RMArchiver archiver, RXElement e) {
        super.fromXML(archiver, e);
        for (RXElement child : e.getElements()) {
            String resource = child.getName().equals("fill") ? child.getAttributeValue("resource") : null;
            if (resource != null && !resource.isEmpty()) {
                setBytes(Base64.getDecoder().decode(resource));
                break;
            }
        }
        return this;
    }
}
