// Stand-in for the report engine's colour: an RGBA colour.
package com.garvozo.rm.graphics;

import java.awt.Color;

public class RMColor {
    public static final RMColor BLACK = new RMColor(Color.BLACK);
    public static final RMColor WHITE = new RMColor(Color.WHITE);

    private final Color color;

    public RMColor(Color color) {
        this.color = color;
    }

    public RMColor(float r, float g, float b) {
        this(new Color(r, g, b));
    }

    public Color awt() { return color; }

    /** The colour as ARGB bits, alpha in the top byte (as java.awt.Color(int, true) takes it). */
    public int getRGBA() { return color.getRGB(); }

    /** "#rrggbbaa". */
    public String toHex() {
        return String.format("#%02x%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha());
    }

    public static RMColor fromHex(String hex) {
        String h = hex.startsWith("#") ? hex.substring(1) : hex;
        int rgb = Integer.parseUnsignedInt(h.substring(0, 6), 16);
        int alpha = h.length() >= 8 ? Integer.parseInt(h.substring(6, 8), 16) : 255;
        return new RMColor(new Color((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, alpha));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RMColor c && c.color.equals(color);
    }

    @Override
    public int hashCode() {
        return color.hashCode();
    }

    @Override
    public String toString() {
        return toHex();
    }
}
