// Stand-in for the legacy editor's gradient fill: two colors blended along an angle (degrees, 0 = left to right,
// 90 = bottom to top); archived as <fill type="gradient" color=".." color2=".." angle=".."/>.
package com.reportmill.graphics;

import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

import com.ribs.RXElement;

public class RMGradientFill extends RMFill {
    private final RMColor color2;
    private final int angle;

    public RMGradientFill(RMColor color, RMColor color2, int angle) {
        super(color);
        this.color2 = color2;
        this.angle = angle;
    }

    @Override
    public void paint(Graphics2D g, Shape area) {
        Rectangle2D r = area.getBounds2D();
        double rad = Math.toRadians(angle), cx = r.getCenterX(), cy = r.getCenterY();
        double dx = Math.cos(rad) * r.getWidth() / 2, dy = -Math.sin(rad) * r.getHeight() / 2;
        g.setPaint(new GradientPaint((float) (cx - dx), (float) (cy - dy), getColor().awt(),
                (float) (cx + dx), (float) (cy + dy), color2.awt()));
        g.fill(area);
    }

    @Override
    public RXElement toXML() {
        RXElement e = super.toXML();
        e.add("type", "gradient");
        e.add("color2", color2.toHexString());
        e.add("angle", angle);
        return e;
    }
}
