// Stand-in for the legacy editor's fill: paints a shape's area in one color; archived as <fill color="#RRGGBB"/>.
package com.reportmill.graphics;

import java.awt.Graphics2D;
import java.awt.Shape;

import com.ribs.RXElement;

public class RMFill {
    private final RMColor color;

    public RMFill(RMColor color) {
        this.color = color;
    }

    public RMColor getColor() {
        return color;
    }

    public void paint(Graphics2D g, Shape area) {
        g.setPaint(color.awt());
        g.fill(area);
    }

    public RXElement toXML() {
        RXElement e = new RXElement("fill");
        e.add("color", color.toHexString());
        return e;
    }

    /** The fill of a <fill> element: a gradient when it has type="gradient", else a color fill. */
    public static RMFill fromXML(RXElement e) {
        RMColor color = RMColor.fromHexString(e.getAttributeValue("color"));
        if ("gradient".equals(e.getAttributeValue("type"))) {
            return new RMGradientFill(color, RMColor.fromHexString(e.getAttributeValue("color2")),
                    (int) e.getAttributeDoubleValue("angle", 0));
        }
        return new RMFill(color);
    }
}
