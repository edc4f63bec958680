// Stand-in for the report engine's image shape: a picture (PNG/JPEG/GIF bytes) stretched over its box, from the
// shape itself or from the bytes at a data key.
package com.garvozo.rm.shape;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.w3c.dom.Element;

import com.garvozo.reporting.common.api.shape.DataKeyProperty;
import com.garvozo.reporting.common.api.shape.KeyBase;
import com.garvozo.reporting.common.api.shape.ShapeMeta;
import com.garvozo.reporting.common.api.shape.ShapeProperty;
import com.garvozo.rm.base.RMKey;

@KeyBase("reporting.Shapes.RMImageShape")
@ShapeMeta(category = "reporting.Category.Components", iconPath = "image")
public class RMImageShape extends RMShape {
    private byte[] imageBytes;
    private String key;
    private transient BufferedImage image;

    public void setImageBytes(byte[] bytes) { imageBytes = bytes; image = null; firePropertyChange("ImageData", null, bytes); }

    @ShapeProperty("Key")
    @DataKeyProperty
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; firePropertyChange("Key", null, key); }

    public BufferedImage getImage() {
        if (image == null && imageBytes != null) {
            try {
                image = ImageIO.read(new ByteArrayInputStream(imageBytes));
            } catch (IOException e) {
                image = null;
            }
        }
        return image;
    }

    @Override
    public RMShape generate(List<Object> scopes) {
        RMImageShape copy = (RMImageShape) super.generate(scopes);
        Object value = key == null || key.isEmpty() ? null : RMKey.getValue(scopes, key);
        if (value instanceof byte[] bytes) {
            copy.setImageBytes(bytes);
        }
        return copy;
    }

    @Override
    public boolean isGraphic() {
        return true;
    }

    @Override
    public void paintShape(Graphics2D g) {
        BufferedImage img = getImage();
        if (img != null) {
            g.drawImage(img, 0, 0, (int) Math.round(getWidth()), (int) Math.round(getHeight()), null);
        } else {
            g.setColor(Color.LIGHT_GRAY);
            g.draw(new Rectangle2D.Double(0, 0, getWidth(), getHeight()));
            g.drawLine(0, 0, (int) getWidth(), (int) getHeight());
            g.drawLine(0, (int) getHeight(), (int) getWidth(), 0);
        }
    }

    @Override
    public String getXMLName() {
        return "image";
    }

    @Override
    public void writeXML(Element e) {
        super.writeXML(e);
        if (key != null) e.setAttribute("key", key);
        if (imageBytes != null) e.setAttribute("data", Base64.getEncoder().encodeToString(imageBytes));
    }

    @Override
    public void readXML(Element e) {
        super.readXML(e);
        key = e.hasAttribute("key") ? e.getAttribute("key") : null;
        imageBytes = e.hasAttribute("data") ? Base64.getDecoder().decode(e.getAttribute("data")) : null;
        image = null;
    }
}
