// Stand-in for the report engine's shape: a box on a page with a name and a font (size, bold, italic, alignment).
package com.garvozo.rm.shape;

import java.util.List;

import org.w3c.dom.Element;

/**
 * A shape with bounds relative to its parent, in points (1/72 inch), y growing downwards.
 */
public class RMShape implements Cloneable {
    public static final String ALIGN_LEFT = "left";
    public static final String ALIGN_CENTER = "center";
    public static final String ALIGN_RIGHT = "right";

    private double x, y, width, height;
    private String name;
    private double fontSize = 12;
    private boolean bold, italic;
    private String alignment = ALIGN_LEFT;

    public double getX() { return x; }
    public void setX(double x) { this.x = x; }
    public double getY() { return y; }
    public void setY(double y) { this.y = y; }
    public double getWidth() { return width; }
    public void setWidth(double width) { this.width = width; }
    public double getHeight() { return height; }
    public void setHeight(double height) { this.height = height; }

    public void setBounds(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public double getFontSize() { return fontSize; }
    public void setFontSize(double fontSize) { this.fontSize = fontSize; }
    public boolean isBold() { return bold; }
    public void setBold(boolean bold) { this.bold = bold; }
    public boolean isItalic() { return italic; }
    public void setItalic(boolean italic) { this.italic = italic; }
    public String getAlignment() { return alignment; }
    public void setAlignment(String alignment) { this.alignment = alignment; }

    /**
     * Returns a copy of this shape filled from the data: keys are looked up in each scope in turn
     * (innermost first, e.g. a table row, then the report data).
     */
    public RMShape generate(List<Object> scopes) {
        return clone();
    }

    @Override
    public RMShape clone() {
        try {
            return (RMShape) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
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
    }

    protected static String num(double d) {
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
    }

    protected static double dbl(Element e, String attribute, double defaultValue) {
        return e.hasAttribute(attribute) ? Double.parseDouble(e.getAttribute(attribute)) : defaultValue;
    }
}
