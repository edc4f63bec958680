// Stand-in for JIDE's commercial com.jidesoft.grid: how a table cell is drawn (colour, font style, icon).
package com.jidesoft.grid;

import java.awt.Color;

import javax.swing.Icon;

/** Drawing settings for a cell; an unset setting (null, or -1 for the ints) leaves the renderer's own. */
public class CellStyle {
    private Color foreground;
    private int fontStyle = -1;
    private Icon icon;
    private int horizontalTextPosition = -1;

    public CellStyle() {
    }

    public CellStyle(CellStyle other) {
        foreground = other.foreground;
        fontStyle = other.fontStyle;
        icon = other.icon;
        horizontalTextPosition = other.horizontalTextPosition;
    }

    public Color getForeground() {
        return foreground;
    }

    public void setForeground(Color foreground) {
        this.foreground = foreground;
    }

    /** A java.awt.Font style (PLAIN, BOLD, ITALIC), or -1. */
    public int getFontStyle() {
        return fontStyle;
    }

    public void setFontStyle(int fontStyle) {
        this.fontStyle = fontStyle;
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    /** A SwingConstants text position relative to the icon, or -1. */
    public int getHorizontalTextPosition() {
        return horizontalTextPosition;
    }

    public void setHorizontalTextPosition(int horizontalTextPosition) {
        this.horizontalTextPosition = horizontalTextPosition;
    }
}
