// Stand-in for the report engine's polygon shape: points (in the shape's own coordinates) joined by lines, closed.
package com.garvozo.rm.shape;

import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import com.garvozo.reporting.common.api.shape.KeyBase;
import com.garvozo.reporting.common.api.shape.ShapeMeta;

@KeyBase("reporting.Shapes.RMPolygonShape")
@ShapeMeta(category = "reporting.Category.Shapes", iconPath = "polygon")
public class RMPolygonShape extends RMPathShape {
    private List<Point2D.Double> points = new ArrayList<>();

    /** Sets the points, given in the parent's coordinates, and fits the bounds around them. */
    public void setPointsInParent(List<Point2D.Double> parentPoints) {
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (Point2D.Double p : parentPoints) {
            minX = Math.min(minX, p.x); minY = Math.min(minY, p.y); maxX = Math.max(maxX, p.x); maxY = Math.max(maxY, p.y);
        }
        points = new ArrayList<>();
        for (Point2D.Double p : parentPoints) {
            points.add(new Point2D.Double(p.x - minX, p.y - minY));
        }
        setBounds(minX, minY, Math.max(1, maxX - minX), Math.max(1, maxY - minY));
        pointsWidth = getWidth();
        pointsHeight = getHeight();
    }

    /** The size the points were made at: the points stretch with the shape's size. */
    private double pointsWidth, pointsHeight;

    protected boolean isClosed() {
        return true;
    }

    @Override
    public Shape getPath() {
        Path2D.Double path = new Path2D.Double();
        double sx = pointsWidth > 0 ? getWidth() / pointsWidth : 1, sy = pointsHeight > 0 ? getHeight() / pointsHeight : 1;
        for (int i = 0; i < points.size(); i++) {
            Point2D.Double p = points.get(i);
            if (i == 0) path.moveTo(p.x * sx, p.y * sy); else path.lineTo(p.x * sx, p.y * sy);
        }
        if (isClosed() && points.size() > 2) {
            path.closePath();
        }
        return path;
    }

    @Override
    public RMPolygonShape clone() {
        RMPolygonShape copy = (RMPolygonShape) super.clone();
        copy.points = new ArrayList<>(points);
        return copy;
    }

    @Override
    public String getXMLName() {
        return "polygon";
    }

    @Override
    public void writeXML(Element e) {
        super.writeXML(e);
        StringBuilder sb = new StringBuilder();
        for (Point2D.Double p : points) {
            sb.append(sb.length() > 0 ? " " : "").append(num(p.x)).append(',').append(num(p.y));
        }
        e.setAttribute("points", sb.toString());
        e.setAttribute("pointsSize", num(pointsWidth) + "," + num(pointsHeight));
    }

    @Override
    public void readXML(Element e) {
        super.readXML(e);
        points = new ArrayList<>();
        for (String p : e.getAttribute("points").trim().split("\\s+")) {
            if (p.contains(",")) {
                String[] xy = p.split(",");
                points.add(new Point2D.Double(Double.parseDouble(xy[0]), Double.parseDouble(xy[1])));
            }
        }
        String[] size = e.getAttribute("pointsSize").split(",");
        pointsWidth = size.length == 2 ? Double.parseDouble(size[0]) : getWidth();
        pointsHeight = size.length == 2 ? Double.parseDouble(size[1]) : getHeight();
    }
}
