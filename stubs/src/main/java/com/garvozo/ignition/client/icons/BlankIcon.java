// Stand-in for the host client's icons: a blank placeholder of a given size (the host's images are not shipped).
package com.garvozo.ignition.client.icons;

import java.awt.Component;
import java.awt.Graphics;
import javax.swing.Icon;

public class BlankIcon implements Icon {

    private final String name;
    private final int width;
    private final int height;

    public BlankIcon(String name, int width, int height) {
        this.name = name;
        this.width = width;
        this.height = height;
    }

    /** The name of the image this icon stands for. */
    public String getName() {
        return name;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // blank placeholder
    }

    @Override
    public int getIconWidth() {
        return width;
    }

    @Override
    public int getIconHeight() {
        return height;
    }

    @Override
    public String toString() {
        return name;
    }
}
