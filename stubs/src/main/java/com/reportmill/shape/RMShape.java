// Stand-in for the legacy editor's shape: a box (its frame relative to its parent, in points) with an optional fill
// and stroke and child shapes; archived as <rect x y width height [name]> with <fill>, <stroke> and its children.
package com.reportmill.shape;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.reportmill.base.RMArchiver;
import com.reportmill.base.RMDocument;
import com.reportmill.graphics.RMFill;
import com.reportmill.graphics.RMStroke;
import com.ribs.RXArchiver;
import com.ribs.RXElement;

public class RMShape {
    private double x, y, width, height;
    private String name;
    private RMFill fill;
    private RMStroke stroke;
    private RMShape parent;
    private final List<RMShape> children = new ArrayList<>();

    public double getX() { return x; }
    public double getY() { return y; }
    public double getWidth() { return width; }
    public double getHeight() { return height; }

    public void setXY(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public void setSize(double width, double height) {
        this.width = width;
        this.height = height;
    }

    public void setFrame(double x, double y, double width, double height) {
        setXY(x, y);
        setSize(width, height);
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public void setFill(RMFill fill) { this.fill = fill; }
    public RMStroke getStroke() { return stroke; }
    public void setStroke(RMStroke stroke) { this.stroke = stroke; }
    public RMShape getParent() { return parent; }

    /** The document this shape is in, or null. */
    public RMDocument getDocument() {
        return this instanceof RMDocument d ? d : parent != null ? parent.getDocument() : null;
    }

    public int getChildCount() { return children.size(); }
    public RMShape getChild(int index) { return children.get(index); }
    public List<RMShape> getChildren() { return children; }
    public int indexOf(RMShape child) { return children.indexOf(child); }

    public void addChild(RMShape child) {
        addChild(child, children.size());
    }

    public void addChild(RMShape child, int index) {
        if (child.parent != null) {
            child.parent.removeChild(child);
        }
        child.parent = this;
        children.add(index, child);
    }

    public void removeChild(RMShape child) {
        if (children.remove(child)) {
            child.parent = null;
        }
    }

    /** The frame in the parent's coordinates. */
    public Rectangle2D getFrame() {
        return new Rectangle2D.Double(x, y, width, height);
    }

    /** The deepest shape at the point (in the parent's coordinates): this shape, one of its children, or null. */
    public RMShape getShapeAt(Point2D point) {
        if (!getFrame().contains(point)) {
            return null;
        }
        Point2D local = new Point2D.Double(point.getX() - x, point.getY() - y);
        for (int i = children.size() - 1; i >= 0; i--) {
            RMShape hit = children.get(i).getShapeAt(local);
            if (hit != null) {
                return hit;
            }
        }
        return this;
    }

    /** Paints this shape and its children; the graphics is in the parent's coordinates. */
    public void paint(Graphics2D g) {
        Graphics2D local = (Graphics2D) g.create();
        local.translate(x, y);
        paintShape(local);
        for (RMShape child : children) {
            child.paint(local);
        }
        local.dispose();
    }

    /** Paints this shape's own content in its own coordinates (0,0 is its top left corner). */
    public void paintShape(Graphics2D g) {
        Rectangle2D bounds = new Rectangle2D.Double(0, 0, width, height);
        if (fill != null) {
            fill.paint(g, bounds);
        }
        if (stroke != null) {
            stroke.paint(g, bounds);
        }
    }

    /** Fills this shape from the data (texts replace their @key@ references); the shape is changed in place. */
    public void generate(Map<String, ?> data) {
        for (RMShape child : new ArrayList<>(children)) {
            child.generate(data);
        }
    }

    /** A deep copy, made through the archive. */
    public RMShape copy() {
        return new RMArchiver().fromXML(toXML(new RXArchiver()));
    }

    /** The name of this shape's archive element. */
    public String getXMLName() {
        return "rect";
    }

    /**
     * This shape as an archive element: the frame and name as attributes, then the fill, the stroke and the children
     * as child elements. A class the archiver does not know by the element name is named in a "class" attribute.
     */
    public RXElement toXML(RXArchiver archiver) {
        RXElement e = new RXElement(getXMLName());
        if (RMArchiver.getClass(e.getName()) != getClass()) {
            e.add("class", getClass().getName());
        }
        if (x != 0) e.add("x", x);
        if (y != 0) e.add("y", y);
        e.add("width", width);
        e.add("height", height);
        if (name != null) e.add("name", name);
        if (fill != null) e.add(fill.toXML());
        if (stroke != null) e.add(stroke.toXML());
        for (RMShape child : children) {
            e.add(child.toXML(archiver));
        }
        return e;
    }

    /** Reads this shape from its archive element (see {@link #toXML}); returns this shape. */
    public Object fromXML(RMArchiver archiver, RXElement e) {
        setFrame(e.getAttributeDoubleValue("x", 0), e.getAttributeDoubleValue("y", 0),
                e.getAttributeDoubleValue("width", 0), e.getAttributeDoubleValue("height", 0));
        name = e.getAttributeValue("name");
        for (RXElement child : e.getElements()) {
            if (child.getName().equals("fill") && child.getAttributeValue("resource") == null) {
                fill = RMFill.fromXML(child);
            } else if (child.getName().equals("stroke")) {
                stroke = RMStroke.fromXML(child);
            } else if (RMArchiver.isShapeElement(child)) {
                RMShape shape = archiver.fromXML(child);
                if (shape != null) {
                    addChild(shape);
                }
            }
        }
        return this;
    }
}
