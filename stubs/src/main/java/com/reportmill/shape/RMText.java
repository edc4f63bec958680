// Stand-in for the legacy editor's text: a string with @key@ references, drawn in its frame; archived as
// <text x y width height [size] [bold] [italic] [align]>the text</text>, as the current engine writes its texts.
package com.reportmill.shape;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.reportmill.base.RMArchiver;
import com.ribs.RXArchiver;
import com.ribs.RXElement;

public class RMText extends RMShape {
    private static final Pattern KEY = Pattern.compile("@([^@\\s]+)@");

    private String string = "";
    private double fontSize = 12;
    private boolean bold, italic;
    /** "left", "center" or "right". */
    private String align = "left";

    public RMText() {
    }

    public RMText(String string) {
        this.string = string;
    }

    public String getString() { return string; }
    public void setString(String string) { this.string = string != null ? string : ""; }
    public double getFontSize() { return fontSize; }
    public void setFontSize(double fontSize) { this.fontSize = fontSize; }
    public boolean isBold() { return bold; }
    public void setBold(boolean bold) { this.bold = bold; }
    public boolean isItalic() { return italic; }
    public void setItalic(boolean italic) { this.italic = italic; }

    @Override
    public void paintShape(Graphics2D g) {
        super.paintShape(g);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.DIALOG, (bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0), (int) Math.round(fontSize)));
        FontMetrics fm = g.getFontMetrics();
        int y = fm.getAscent();
        for (String line : string.split("\n", -1)) {
            int w = fm.stringWidth(line);
            double x = "center".equals(align) ? (getWidth() - w) / 2 : "right".equals(align) ? getWidth() - w - 2 : 2;
            g.drawString(line, (float) x, y);
            y += fm.getHeight();
        }
    }

    /** Replaces each @key@ by the data's value (a dotted key walks nested maps); unknown keys stay as they are. */
    @Override
    public void generate(Map<String, ?> data) {
        Matcher m = KEY.matcher(string);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            Object value = data;
            for (String part : m.group(1).split("\\.")) {
                value = value instanceof Map<?, ?> map ? map.get(part) : null;
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value.toString() : m.group()));
        }
        m.appendTail(sb);
        string = sb.toString();
    }

    @Override
    public String getXMLName() {
        return "text";
    }

    @Override
    public RXElement toXML(RXArchiver archiver) {
        RXElement e = super.toXML(archiver);
        if (fontSize != 12) e.add("size", fontSize);
        if (bold) e.add("bold", true);
        if (italic) e.add("italic", true);
        if (!"left".equals(align)) e.add("align", align);
        e.setValue(string);
        return e;
    }

    @Override
    public Object fromXML(RMArchiver archiver, RXElement e) {
        super.fromXML(archiver, e);
        fontSize = e.getAttributeDoubleValue("size", 12);
        bold = e.getAttributeBoolValue("bold");
        italic = e.getAttributeBoolValue("italic");
        align = e.getAttributeValue("align") != null ? e.getAttributeValue("align") : "left";
        string = e.getValue() != null ? e.getValue() : "";
        return this;
    }
}
