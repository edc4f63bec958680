// Stand-in for the report engine's text style: font, colour, underline and scripting (1 superscript, -1 subscript).
package com.garvozo.rm.text;

import com.garvozo.rm.graphics.RMColor;

public record RMTextStyle(RMFont font, RMColor color, boolean underlined, int scripting) {
    public RMFont getFont() { return font; }
    public RMColor getColor() { return color; }
    public boolean isUnderlined() { return underlined; }
    public int getScripting() { return scripting; }

    public RMTextStyle withFont(RMFont f) { return new RMTextStyle(f, color, underlined, scripting); }
    public RMTextStyle withColor(RMColor c) { return new RMTextStyle(font, c, underlined, scripting); }
    public RMTextStyle withUnderlined(boolean u) { return new RMTextStyle(font, color, u, scripting); }
    public RMTextStyle withScripting(int s) { return new RMTextStyle(font, color, underlined, s); }
}
