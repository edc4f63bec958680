// Stand-in for the report engine's star shape: a star of some points filling its box.
package com.garvozo.rm.shape;

import java.awt.Shape;
import java.awt.geom.Path2D;

import org.w3c.dom.Element;

import com.garvozo.reporting.common.api.shape.KeyBase;
import com.garvozo.reporting.common.api.shape.ShapeMeta;
import com.garvozo.reporting.common.api.shape.ShapeProperty;

@KeyBase("reporting.Shapes.RMStarShape")
@ShapeMeta(category = "reporting.Category.Shapes", iconPath = "star")
public class RMStarShape extends RMPathShape {
    private int pointCount = 5;

    @ShapeProperty("PointCount")
    public int getPointCount() { return pointCount; }
    public void setPointCount(int count) { pointCount = Math.max(3, count); firePropertyChange("PointCount", null, pointCount); }

    @Override
    public Shape getPath() {
        Path2D.Double path = new Path2D.Double();
        double cx = getWidth() / 2, cy = getHeight() / 2;
        for (int i = 0; i < pointCount * 2; i++) {
            double r = i % 2 == 0 ? 1 : 0.4, a = -Math.PI / 2 + i * Math.PI / pointCount;
            double px = cx + Math.cos(a) * r * cx, py = cy + Math.sin(a) * r * cy;
            if (i == 0) path.moveTo(px, py); else path.lineTo(px, py);
        }
        path.closePath();
        return path;
    }

    @Override
    public String getXMLName() {
        return "star";
    }

    @Override
    public void writeXML(Element e) {
        super.writeXML(e);
        e.setAttribute("points", String.valueOf(pointCount));
    }

    @Override
    public void readXML(Element e) {
        super.readXML(e);
        pointCount = e.hasAttribute("points") ? Integer.parseInt(e.getAttribute("points")) : 5;
    }
}
