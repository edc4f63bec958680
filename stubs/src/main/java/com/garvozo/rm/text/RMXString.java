// Stand-in for the report engine's styled string: a text with one style for all of it (font, colour, underline,
// super/subscript).
package com.garvozo.rm.text;

import com.garvozo.rm.graphics.RMColor;

public class RMXString implements Cloneable {
    private String text;
    private RMTextStyle style;

    public RMXString(String text, RMTextStyle style) {
        this.text = text == null ? "" : text;
        this.style = style;
    }

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public RMTextStyle getStyle() { return style; }
    public void setStyle(RMTextStyle style) { this.style = style; }

    /** Sets one style attribute: "Font" (RMFont), "Color" (RMColor), "Underline" (Boolean), "Scripting" (Integer). */
    public void setAttribute(String name, Object value) {
        style = switch (name) {
            case "Font" -> style.withFont((RMFont) value);
            case "Color" -> style.withColor((RMColor) value);
            case "Underline" -> style.withUnderlined(Boolean.TRUE.equals(value));
            case "Scripting" -> style.withScripting(((Number) value).intValue());
            default -> style;
        };
    }

    @Override
    public String toString() {
        return text;
    }
}
