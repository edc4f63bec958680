// Stand-in for the report engine's text shape: text with @key@ references filled from the report data, in one
// style (font, colour, underline, super/subscript) and with number and date formats for the key values.
package com.garvozo.rm.shape;

import java.awt.Font;
import java.util.List;

import org.w3c.dom.Element;

import com.garvozo.reporting.common.api.shape.ConfigFactory;
import com.garvozo.reporting.common.api.shape.DateFormatProperty;
import com.garvozo.reporting.common.api.shape.KeyBase;
import com.garvozo.reporting.common.api.shape.NumberFormatProperty;
import com.garvozo.reporting.common.api.shape.ShapeMeta;
import com.garvozo.reporting.common.api.shape.ShapeProperty;
import com.garvozo.rm.base.RMKey;
import com.garvozo.rm.graphics.RMColor;
import com.garvozo.rm.text.RMFont;
import com.garvozo.rm.text.RMTextStyle;
import com.garvozo.rm.text.RMXString;

@KeyBase("reporting.Shapes.RMTextShape")
@ShapeMeta(category = "reporting.Category.Shapes", iconPath = "text")
@ConfigFactory("com.garvozo.reporting.designer.workspace.inspector.factories.TextShapeConfigFactory")
public class RMTextShape extends RMShape {
    private String text = "";
    /** Optional DecimalFormat pattern for number values and SimpleDateFormat pattern for date values of the keys. */
    private String numberFormat, dateFormat;
    private String fontName;
    private RMColor textColor;
    private boolean underlined;
    private int scripting;

    public RMTextShape() {
    }

    public RMTextShape(double x, double y, double width, double height, String text) {
        setBounds(x, y, width, height);
        this.text = text;
    }

    @ShapeProperty("Text")
    public String getText() { return text; }
    public void setText(String text) { String old = this.text; this.text = text; firePropertyChange("Text", old, text); }

    /** The pattern for the key values: the number format, else the date format. */
    public String getFormat() { return numberFormat != null ? numberFormat : dateFormat; }
    /** Sets the pattern for both number and date values. */
    public void setFormat(String format) { numberFormat = format; dateFormat = format; firePropertyChange("Format", null, format); }

    @ShapeProperty("NumberFormat")
    @NumberFormatProperty
    public String getNumberFormat() { return numberFormat; }
    public void setNumberFormat(String format) { numberFormat = format == null || format.isEmpty() ? null : format; firePropertyChange("Format", null, format); }
    @ShapeProperty("DateFormat")
    @DateFormatProperty
    public String getDateFormat() { return dateFormat; }
    public void setDateFormat(String format) { dateFormat = format == null || format.isEmpty() ? null : format; firePropertyChange("Format", null, format); }

    @ShapeProperty("Font")
    public RMFont getFont() {
        int style = (isBold() ? Font.BOLD : 0) | (isItalic() ? Font.ITALIC : 0);
        return new RMFont(new Font(fontName != null ? fontName : Font.SANS_SERIF, style, 1).deriveFont((float) getFontSize()));
    }

    public void setFont(RMFont font) {
        if (font == null) {
            return;
        }
        fontName = font.getName().equals(Font.SANS_SERIF) ? null : font.getName();
        setFontSize(font.getSize());
        setBold(font.isBold());
        setItalic(font.isItalic());
    }

    @ShapeProperty("TextColor")
    public RMColor getTextColor() { return textColor; }
    public void setTextColor(RMColor color) { textColor = color; firePropertyChange("Color", null, color); }
    @ShapeProperty("Underlined")
    public boolean isUnderlined() { return underlined; }
    public void setUnderlined(boolean underlined) { this.underlined = underlined; firePropertyChange("Underlined", !underlined, underlined); }
    public int getScripting() { return scripting; }

    /** True when the shape has a background fill. */
    public boolean isUseFill() { return getFillColor() != null; }
    /** The background fill colour. */
    public RMColor getColor() { return getFillColor(); }

    public RMXString getXString() {
        return new RMXString(text, new RMTextStyle(getFont(), textColor == null ? RMColor.BLACK : textColor, underlined, scripting));
    }

    public void setXString(RMXString xString) {
        RMTextStyle style = xString.getStyle();
        if (style != null) {
            setFont(style.font());
            textColor = RMColor.BLACK.equals(style.color()) ? null : style.color();
            underlined = style.underlined();
            scripting = style.scripting();
        }
        setText(xString.getText());
    }

    @Override
    public RMShape generate(List<Object> scopes) {
        RMTextShape copy = (RMTextShape) super.generate(scopes);
        copy.text = RMKey.fillKeys(copy.text, numberFormat, dateFormat, scopes);
        return copy;
    }

    @Override
    public String getXMLName() {
        return "text";
    }

    @Override
    public void writeXML(Element e) {
        super.writeXML(e);
        if (numberFormat != null && numberFormat.equals(dateFormat)) {
            e.setAttribute("format", numberFormat);
        } else {
            if (numberFormat != null) e.setAttribute("numberFormat", numberFormat);
            if (dateFormat != null) e.setAttribute("dateFormat", dateFormat);
        }
        if (fontName != null) e.setAttribute("font", fontName);
        if (textColor != null) e.setAttribute("color", textColor.toHex());
        if (underlined) e.setAttribute("underline", "true");
        if (scripting != 0) e.setAttribute("scripting", String.valueOf(scripting));
        e.appendChild(e.getOwnerDocument().createTextNode(text));
    }

    @Override
    public void readXML(Element e) {
        super.readXML(e);
        String format = e.hasAttribute("format") ? e.getAttribute("format") : null;
        numberFormat = e.hasAttribute("numberFormat") ? e.getAttribute("numberFormat") : format;
        dateFormat = e.hasAttribute("dateFormat") ? e.getAttribute("dateFormat") : format;
        fontName = e.hasAttribute("font") ? e.getAttribute("font") : null;
        textColor = e.hasAttribute("color") ? RMColor.fromHex(e.getAttribute("color")) : null;
        underlined = Boolean.parseBoolean(e.getAttribute("underline"));
        scripting = e.hasAttribute("scripting") ? Integer.parseInt(e.getAttribute("scripting")) : 0;
        StringBuilder sb = new StringBuilder();
        for (org.w3c.dom.Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == org.w3c.dom.Node.TEXT_NODE || n.getNodeType() == org.w3c.dom.Node.CDATA_SECTION_NODE) {
                sb.append(n.getNodeValue());
            }
        }
        text = sb.toString();
    }
}
