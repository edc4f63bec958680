// Stand-in for the report engine's shape: a box on a page with a name, a font (size, bold, italic, alignment),
// colours, data bindings of its properties, and a parent.
package com.garvozo.rm.shape;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.garvozo.reporting.common.api.shape.KeyBase;
import com.garvozo.reporting.common.api.shape.ShapeProperty;
import com.garvozo.rm.base.RMKey;
import com.garvozo.rm.base.RMObject;
import com.garvozo.rm.graphics.RMColor;
import com.garvozo.snap.ui.Binding;

/**
 * A shape with bounds relative to its parent, in points (1/72 inch), y growing downwards.
 * A binding maps a property name to a data key: generating the report sets the property to the key's value.
 */
@KeyBase("reporting.Shapes.RMShape")
public class RMShape extends RMObject {
    public static final String ALIGN_LEFT = "left";
    public static final String ALIGN_CENTER = "center";
    public static final String ALIGN_RIGHT = "right";

    private double x, y, width, height;
    private String name;
    private double fontSize = 12;
    private boolean bold, italic;
    private String alignment = ALIGN_LEFT;
    private RMColor fillColor, strokeColor;
    private List<Binding> bindings = new ArrayList<>();
    private RMParentShape parent;

    @ShapeProperty("X")
    public double getX() { return x; }
    public void setX(double x) { double old = this.x; this.x = x; firePropertyChange("X", old, x); }
    @ShapeProperty("Y")
    public double getY() { return y; }
    public void setY(double y) { double old = this.y; this.y = y; firePropertyChange("Y", old, y); }
    @ShapeProperty("Width")
    public double getWidth() { return width; }
    public void setWidth(double width) { double old = this.width; this.width = width; firePropertyChange("Width", old, width); }
    @ShapeProperty("Height")
    public double getHeight() { return height; }
    public void setHeight(double height) { double old = this.height; this.height = height; firePropertyChange("Height", old, height); }

    public void setBounds(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        firePropertyChange("Frame", null, getFrame());
    }

    public Rectangle2D getFrame() { return new Rectangle2D.Double(x, y, width, height); }
    public void setFrame(Rectangle2D r) { setBounds(r.getX(), r.getY(), r.getWidth(), r.getHeight()); }
    public void setSize(double width, double height) { setBounds(x, y, width, height); }

    @ShapeProperty("Name")
    public String getName() { return name; }
    public void setName(String name) { String old = this.name; this.name = name; firePropertyChange("Name", old, name); }
    public double getFontSize() { return fontSize; }
    public void setFontSize(double fontSize) { this.fontSize = fontSize; firePropertyChange("FontSize", null, fontSize); }
    public boolean isBold() { return bold; }
    public void setBold(boolean bold) { this.bold = bold; firePropertyChange("Bold", null, bold); }
    public boolean isItalic() { return italic; }
    public void setItalic(boolean italic) { this.italic = italic; firePropertyChange("Italic", null, italic); }
    public String getAlignment() { return alignment; }
    public void setAlignment(String alignment) { this.alignment = alignment; firePropertyChange("Alignment", null, alignment); }

    @ShapeProperty("FillColor")
    public RMColor getFillColor() { return fillColor; }
    public void setFillColor(RMColor color) { fillColor = color; firePropertyChange("FillColor", null, color); }
    @ShapeProperty("StrokeColor")
    public RMColor getStrokeColor() { return strokeColor; }
    public void setStrokeColor(RMColor color) { strokeColor = color; firePropertyChange("StrokeColor", null, color); }

    // ---- tree

    public RMParentShape getParent() { return parent; }
    void setParent(RMParentShape parent) { this.parent = parent; }
    public List<RMShape> getChildren() { return new ArrayList<>(); }
    public int getChildCount() { return 0; }

    public int getAncestorCount() {
        int count = 0;
        for (RMShape p = parent; p != null; p = p.getParent()) {
            count++;
        }
        return count;
    }

    /** True if the shape is this shape's child, grandchild and so on. */
    public boolean isDescendant(RMShape shape) {
        for (RMShape p = shape == null ? null : shape.getParent(); p != null; p = p.getParent()) {
            if (p == this) {
                return true;
            }
        }
        return false;
    }

    public RMDocument getDocument() {
        RMShape s = this;
        while (s != null && !(s instanceof RMDocument)) {
            s = s.getParent();
        }
        return (RMDocument) s;
    }

    public RMPage getPageShape() {
        RMShape s = this;
        while (s != null && !(s instanceof RMPage)) {
            s = s.getParent();
        }
        return (RMPage) s;
    }

    public boolean isDeletable() { return true; }

    /** The key of the list this shape walks (tables, charts, labels); null for others. */
    public String getDatasetKey() { return null; }

    /** Copies the bounds, font and colours of the other shape. */
    public void copyShape(RMShape other) {
        setBounds(other.x, other.y, other.width, other.height);
        fontSize = other.fontSize;
        bold = other.bold;
        italic = other.italic;
        alignment = other.alignment;
        fillColor = other.fillColor;
        strokeColor = other.strokeColor;
    }

    /** Records the document's state as an undoable step of the given title, before a change. */
    public void undoerSetUndoTitle(String title) {
        RMDocument doc = getDocument();
        if (doc != null) {
            doc.getUndoer().saveUndoState(title);
        }
    }

    /** Asks the views of the document to redraw. */
    public void repaint() {
        firePropertyChange("Repaint", null, this);
    }

    /** Fires to this shape's listeners, and tells the document's listeners that a shape changed ("DeepChange"). */
    @Override
    public void firePropertyChange(String name, Object oldValue, Object newValue) {
        super.firePropertyChange(name, oldValue, newValue);
        RMDocument doc = getDocument();
        if (doc != null && doc != this) {
            doc.firePropertyChange("DeepChange", null, this);
        }
    }

    // ---- bindings

    public void addBinding(String propertyName, String key) {
        removeBinding(propertyName);
        bindings.add(new Binding(propertyName, key));
        firePropertyChange("Binding", null, propertyName);
    }

    public Binding getBinding(String propertyName) {
        for (Binding b : bindings) {
            if (b.getPropertyName().equals(propertyName)) {
                return b;
            }
        }
        return null;
    }

    public void removeBinding(String propertyName) {
        if (bindings.removeIf(b -> b.getPropertyName().equals(propertyName))) {
            firePropertyChange("Binding", propertyName, null);
        }
    }

    // ---- generating, painting, archiving

    /**
     * Returns a copy of this shape filled from the data: keys are looked up in each scope in turn
     * (innermost first, e.g. a table row, then the report data). Bound properties get their key's value.
     */
    public RMShape generate(List<Object> scopes) {
        RMShape copy = clone();
        for (Binding b : bindings) {
            Object value = RMKey.getValue(scopes, b.getKey());
            if (value != null) {
                try {
                    RMKey.setValue(copy, b.getPropertyName(), value);
                } catch (RuntimeException e) {
                    // a value that does not fit the property leaves it as designed
                }
            }
        }
        return copy;
    }

    /** True for shapes that draw themselves through {@link #paintShape} (the outputs draw them as pictures). */
    public boolean isGraphic() { return false; }

    /** Draws the shape in its own coordinates: (0, 0) to (width, height). */
    public void paintShape(Graphics2D g) {
    }

    @Override
    public RMShape clone() {
        RMShape copy = (RMShape) super.clone();
        copy.parent = null;
        copy.bindings = new ArrayList<>(bindings);
        return copy;
    }

    /** The element name of this shape in the archive XML. */
    public String getXMLName() {
        return "shape";
    }

    /** Writes this shape's attributes (not its children) to its archive element. */
    public void writeXML(Element e) {
        if (x != 0) e.setAttribute("x", num(x));
        if (y != 0) e.setAttribute("y", num(y));
        e.setAttribute("width", num(width));
        e.setAttribute("height", num(height));
        if (name != null) e.setAttribute("name", name);
        if (fontSize != 12) e.setAttribute("size", num(fontSize));
        if (bold) e.setAttribute("bold", "true");
        if (italic) e.setAttribute("italic", "true");
        if (!ALIGN_LEFT.equals(alignment)) e.setAttribute("align", alignment);
        if (fillColor != null) e.setAttribute("fill", fillColor.toHex());
        if (strokeColor != null) e.setAttribute("stroke", strokeColor.toHex());
        if (!bindings.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Binding b : bindings) {
                sb.append(sb.length() > 0 ? ";" : "").append(b.getPropertyName()).append('=').append(b.getKey());
            }
            e.setAttribute("bindings", sb.toString());
        }
    }

    /** Reads this shape's attributes from its archive element. */
    public void readXML(Element e) {
        x = dbl(e, "x", 0);
        y = dbl(e, "y", 0);
        width = dbl(e, "width", width);
        height = dbl(e, "height", height);
        name = e.hasAttribute("name") ? e.getAttribute("name") : null;
        fontSize = dbl(e, "size", 12);
        bold = Boolean.parseBoolean(e.getAttribute("bold"));
        italic = Boolean.parseBoolean(e.getAttribute("italic"));
        alignment = e.hasAttribute("align") ? e.getAttribute("align") : ALIGN_LEFT;
        fillColor = e.hasAttribute("fill") ? RMColor.fromHex(e.getAttribute("fill")) : null;
        strokeColor = e.hasAttribute("stroke") ? RMColor.fromHex(e.getAttribute("stroke")) : null;
        bindings = new ArrayList<>();
        for (String b : e.getAttribute("bindings").split(";")) {
            int eq = b.indexOf('=');
            if (eq > 0) {
                bindings.add(new Binding(b.substring(0, eq), b.substring(eq + 1)));
            }
        }
    }

    /** Called by the archiver once the shape's children are read. */
    public void readDone() {
    }

    /** Adds a part element (not a child shape) of the given name to the shape's element. */
    protected static Element part(Element e, String tag) {
        Element part = e.getOwnerDocument().createElement(tag);
        e.appendChild(part);
        return part;
    }

    /** The direct child elements of the given name. */
    protected static List<Element> parts(Element e, String tag) {
        List<Element> list = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element child && child.getTagName().equals(tag)) {
                list.add(child);
            }
        }
        return list;
    }

    protected static String num(double d) {
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
    }

    protected static double dbl(Element e, String attribute, double defaultValue) {
        return e.hasAttribute(attribute) ? Double.parseDouble(e.getAttribute(attribute)) : defaultValue;
    }
}
