// Stand-in for the report engine's text shape: text with @key@ references filled from the report data.
package com.garvozo.rm.shape;

import java.util.List;

import org.w3c.dom.Element;

import com.garvozo.rm.base.RMKey;

public class RMTextShape extends RMShape {
    private String text = "";
    /** Optional number (DecimalFormat) or date (SimpleDateFormat) pattern for the key values. */
    private String format;

    public RMTextShape() {
    }

    public RMTextShape(double x, double y, double width, double height, String text) {
        setBounds(x, y, width, height);
        this.text = text;
    }

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public String getFormat() { return format; }
    public void setFormat(String format) { this.format = format; }

    @Override
    public RMShape generate(List<Object> scopes) {
        RMTextShape copy = (RMTextShape) super.generate(scopes);
        copy.text = RMKey.fillKeys(text, format, scopes);
        return copy;
    }

    @Override
    public String getXMLName() {
        return "text";
    }

    @Override
    public void writeXML(Element e) {
        super.writeXML(e);
        if (format != null) e.setAttribute("format", format);
        e.setTextContent(text);
    }

    @Override
    public void readXML(Element e) {
        super.readXML(e);
        format = e.hasAttribute("format") ? e.getAttribute("format") : null;
        text = e.getTextContent();
    }
}
