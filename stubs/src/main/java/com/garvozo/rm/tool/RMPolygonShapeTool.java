// Stand-in for the report engine's polygon tool: each click adds a point, a double click (or deactivating the tool)
// closes the polygon and places it.
package com.garvozo.rm.tool;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import com.garvozo.rm.shape.RMPolygonShape;
import com.google.common.eventbus.EventBus;

public class RMPolygonShapeTool extends RMTool {
    private final EventBus eventBus;
    private final List<Point2D.Double> points = new ArrayList<>();
    private Point2D hover;

    public RMPolygonShapeTool(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    @Override
    public void mousePressed(MouseEvent e, Point2D p) {
        points.add(new Point2D.Double(p.getX(), p.getY()));
        if (e.getClickCount() >= 2) {
            deactivateTool();
            editor.setCurrentToolToSelectTool();
        }
        editor.repaint();
    }

    @Override
    public void mouseDragged(MouseEvent e, Point2D p) {
        hover = p;
        editor.repaint();
    }

    /** Places the polygon when it has at least three points, and starts a new one. */
    @Override
    public void deactivateTool() {
        List<Point2D.Double> distinct = new ArrayList<>();
        for (Point2D.Double p : points) {
            if (distinct.isEmpty() || distinct.get(distinct.size() - 1).distance(p) > 1) {
                distinct.add(p);
            }
        }
        points.clear();
        hover = null;
        if (distinct.size() >= 3 && editor != null) {
            RMPolygonShape polygon = new RMPolygonShape();
            polygon.setPointsInParent(distinct);
            editor.addShape(polygon, "Add Polygon");
            if (eventBus != null) {
                eventBus.post("rm-palette-button-used");
            }
        }
    }

    @Override
    public void paintTool(Graphics2D g) {
        g.setColor(Color.BLUE);
        g.setStroke(new BasicStroke(0.5f));
        for (int i = 1; i < points.size(); i++) {
            g.draw(new Line2D.Double(points.get(i - 1), points.get(i)));
        }
        if (hover != null && !points.isEmpty()) {
            g.draw(new Line2D.Double(points.get(points.size() - 1), hover));
        }
    }
}
