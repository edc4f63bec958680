// Stand-in for the report engine's shape tool: drag (or click) on the page to place a new shape of a registered
// class; the palette hears "rm-palette-button-used" on the event bus once it is placed.
package com.garvozo.rm.tool;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import com.garvozo.rm.editor.RMEditor;
import com.garvozo.rm.shape.RMCrossTab;
import com.garvozo.rm.shape.RMCrossTabFrame;
import com.garvozo.rm.shape.RMLineShape;
import com.garvozo.rm.shape.RMParentShape;
import com.garvozo.rm.shape.RMPolygonShape;
import com.garvozo.rm.shape.RMShape;
import com.garvozo.rm.shape.RMTable;
import com.garvozo.rm.shape.RMTextShape;
import com.google.common.eventbus.EventBus;

public class GenericInstantiationTool extends RMTool {
    private final EventBus eventBus;
    private final Class<? extends RMShape> shapeClass;
    private Point2D start, end;
    private final List<Point2D.Double> points = new ArrayList<>();

    public GenericInstantiationTool(RMEditor editor, EventBus eventBus, Class<? extends RMShape> shapeClass) {
        this.editor = editor;
        this.eventBus = eventBus;
        this.shapeClass = shapeClass;
    }

    @Override
    public void mousePressed(MouseEvent e, Point2D p) {
        start = end = p;
        points.clear();
        points.add(new Point2D.Double(p.getX(), p.getY()));
    }

    @Override
    public void mouseDragged(MouseEvent e, Point2D p) {
        end = p;
        points.add(new Point2D.Double(p.getX(), p.getY()));
        editor.repaint();
    }

    @Override
    public void mouseReleased(MouseEvent e, Point2D p) {
        if (start == null) {
            return;
        }
        end = p;
        RMShape shape = createShape(shapeClass, editor);
        double x = Math.min(start.getX(), end.getX()), y = Math.min(start.getY(), end.getY());
        double w = Math.abs(end.getX() - start.getX()), h = Math.abs(end.getY() - start.getY());
        if (shape instanceof RMPolygonShape polygon && points.size() > 1) {
            polygon.setPointsInParent(points);
        } else if (shape instanceof RMLineShape) {
            shape.setBounds(start.getX(), start.getY(), end.getX() - start.getX(), end.getY() - start.getY());
        } else if (shape instanceof RMParentShape && shape.getWidth() > 0 && shape.getHeight() > 0) {
            shape.setBounds(x, y, shape.getWidth(), shape.getHeight());
        } else if (w < 4 && h < 4) {
            shape.setBounds(start.getX(), start.getY(), Math.max(shape.getWidth(), 100), Math.max(shape.getHeight(), 20));
        } else {
            shape.setBounds(x, y, w, h);
        }
        start = null;
        editor.addShape(shape, "Add " + shapeClass.getSimpleName());
        editor.setCurrentToolToSelectTool();
        if (eventBus != null) {
            eventBus.post("rm-palette-button-used");
        }
        if (shape instanceof RMTextShape text && !(shape.getClass().getSimpleName().contains("Cell"))) {
            editor.startTextEditing(text);
        }
    }

    /** A new shape of the class, set up as the designer places it (tables get a header and details row, ...). */
    public static RMShape createShape(Class<? extends RMShape> shapeClass, RMEditor editor) {
        try {
            if (shapeClass == RMTable.class) {
                return new RMTable(editor.getFirstDatasetKey());
            }
            RMShape shape = shapeClass.getConstructor().newInstance();
            if (shape instanceof RMCrossTabFrame frame) {
                frame.addDefaultCrossTab();
            } else if (shape instanceof RMCrossTab table) {
                table.addDefaultCells();
            }
            return shape;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create a " + shapeClass.getName(), e);
        }
    }

    @Override
    public void paintTool(Graphics2D g) {
        if (start != null && end != null) {
            g.setColor(Color.BLUE);
            g.setStroke(new BasicStroke(0.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[] {3, 3}, 0));
            if (RMPolygonShape.class.isAssignableFrom(shapeClass)) {
                for (int i = 1; i < points.size(); i++) {
                    g.draw(new Line2D.Double(points.get(i - 1), points.get(i)));
                }
            } else if (shapeClass == RMLineShape.class) {
                g.draw(new Line2D.Double(start, end));
            } else {
                g.draw(new Rectangle2D.Double(Math.min(start.getX(), end.getX()), Math.min(start.getY(), end.getY()),
                        Math.abs(end.getX() - start.getX()), Math.abs(end.getY() - start.getY())));
            }
        }
    }
}
