// Stand-in for the legacy editor's stroke: a shape's outline color and width; archived as <stroke color=".." width=".."/>.
package com.reportmill.graphics;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Shape;

import com.ribs.RXElement;

public class RMStroke {
    /** A black outline one point wide. */
    public static final RMStroke DEFAULT = new RMStroke(RMColor.BLACK, 1);

    private final RMColor color;
    private final double width;

    public RMStroke(RMColor color, double width) {
        this.color = color;
        this.width = width;
    }

    public RMColor getColor() { return color; }
    public double getWidth() { return width; }

    public void paint(Graphics2D g, Shape outline) {
        g.setPaint(color.awt());
        g.setStroke(new BasicStroke((float) width));
        g.draw(outline);
    }

    public RXElement toXML() {
        RXElement e = new RXElement("stroke");
        e.add("color", color.toHexString());
        e.add("width", width);
        return e;
    }

    public static RMStroke fromXML(RXElement e) {
        return new RMStroke(RMColor.fromHexString(e.getAttributeValue("color")), e.getAttributeDoubleValue("width", 1));
    }
}
