// Stand-in for the legacy editor's color: an RGBA color, archived as "#RRGGBB" or "#RRGGBBAA".
package com.reportmill.graphics;

import java.awt.Color;

public class RMColor {
    public static final RMColor BLACK = new RMColor(Color.BLACK);

    private final Color color;

    public RMColor(Color color) {
        this.color = color;
    }

    /** A color from red, green and blue fractions (0 to 1). */
    public RMColor(float red, float green, float blue) {
        this(new Color(red, green, blue));
    }

    public Color awt() {
        return color;
    }

    public String toHexString() {
        String hex = String.format("#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
        return color.getAlpha() == 255 ? hex : hex + String.format("%02X", color.getAlpha());
    }

    /** A color from "#RRGGBB" or "#RRGGBBAA"; null for null. */
    public static RMColor fromHexString(String hex) {
        if (hex == null || hex.isEmpty()) {
            return null;
        }
        long v = Long.parseLong(hex.substring(1), 16);
        return hex.length() > 7 ? new RMColor(new Color((int) (v >> 24) & 255, (int) (v >> 16) & 255, (int) (v >> 8) & 255, (int) v & 255))
                : new RMColor(new Color((int) v));
    }

    @Override
    public String toString() {
        return toHexString();
    }
}
