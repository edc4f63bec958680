// Stand-in for the report engine's font: a java.awt.Font by another name.
package com.garvozo.rm.text;

import java.awt.Font;

public class RMFont {
    public static final RMFont DEFAULT = new RMFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));

    private final Font font;

    public RMFont(Font font) {
        this.font = font;
    }

    public Font awt() { return font; }
    public String getName() { return font.getName(); }
    public double getSize() { return font.getSize2D(); }
    public boolean isBold() { return font.isBold(); }
    public boolean isItalic() { return font.isItalic(); }

    /** This font with the style bit (Font.BOLD or Font.ITALIC) switched. */
    public RMFont toggleStyle(int style) {
        return new RMFont(font.deriveFont(font.getStyle() ^ style));
    }

    public RMFont deriveFont(float size) {
        return new RMFont(font.deriveFont(size));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RMFont f && f.font.equals(font);
    }

    @Override
    public int hashCode() {
        return font.hashCode();
    }

    @Override
    public String toString() {
        return font.getName() + " " + font.getSize2D();
    }
}
