// Stand-in for the report engine's chart pen: one plotted series of an XY chart (its key, look and axis).
package com.garvozo.rm.shape.j2dshapes;

import java.awt.Color;

import org.w3c.dom.Element;

public class Pen implements Cloneable {
    public static final int STYLE_LINE = 0;

    public String key;
    public String display;
    public String axis;
    public Color color = Color.BLUE;
    public int style = STYLE_LINE;
    public String dash = "";
    public float weight = 1;
    public int shape;
    public boolean fill;
    public boolean labels;

    public Pen() {
    }

    public void writeXML(Element e) {
        if (key != null) e.setAttribute("key", key);
        if (display != null) e.setAttribute("display", display);
        if (axis != null) e.setAttribute("axis", axis);
        e.setAttribute("color", String.format("#%06x", color.getRGB() & 0xffffff));
        e.setAttribute("style", String.valueOf(style));
        if (dash != null && !dash.isEmpty()) e.setAttribute("dash", dash);
        e.setAttribute("weight", String.valueOf(weight));
        e.setAttribute("shape", String.valueOf(shape));
        if (fill) e.setAttribute("fill", "true");
        if (labels) e.setAttribute("labels", "true");
    }

    public static Pen fromXML(Element e) {
        Pen pen = new Pen();
        pen.key = e.hasAttribute("key") ? e.getAttribute("key") : null;
        pen.display = e.hasAttribute("display") ? e.getAttribute("display") : null;
        pen.axis = e.hasAttribute("axis") ? e.getAttribute("axis") : null;
        pen.color = e.hasAttribute("color") ? Color.decode(e.getAttribute("color")) : Color.BLUE;
        pen.style = e.hasAttribute("style") ? Integer.parseInt(e.getAttribute("style")) : STYLE_LINE;
        pen.dash = e.getAttribute("dash");
        pen.weight = e.hasAttribute("weight") ? Float.parseFloat(e.getAttribute("weight")) : 1;
        pen.shape = e.hasAttribute("shape") ? Integer.parseInt(e.getAttribute("shape")) : 0;
        pen.fill = Boolean.parseBoolean(e.getAttribute("fill"));
        pen.labels = Boolean.parseBoolean(e.getAttribute("labels"));
        return pen;
    }

    @Override
    public Pen clone() {
        try {
            return (Pen) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
