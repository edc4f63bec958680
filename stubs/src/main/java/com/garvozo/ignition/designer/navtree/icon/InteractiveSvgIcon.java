// Stand-in for the host designer's SVG icon: the image at a resource path (16 pixels). SVG is not
// drawn by the stand-in: a PNG beside the SVG (same name) is used if there is one, else a blank
// placeholder.
package com.garvozo.ignition.designer.navtree.icon;

import com.garvozo.ignition.designer.gui.IconUtil;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class InteractiveSvgIcon implements Icon {

    private final String path;
    private final ImageIcon image;

    private InteractiveSvgIcon(String path) {
        this.path = path;
        String png = path.endsWith(".svg") ? path.substring(0, path.length() - 4) + ".png" : path;
        this.image = IconUtil.scaled(InteractiveSvgIcon.class.getResource(png.startsWith("/") ? png : "/" + png), 16);
    }

    public static InteractiveSvgIcon createIcon(String path) {
        return new InteractiveSvgIcon(path);
    }

    public String getPath() {
        return path;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        image.paintIcon(c, g, x, y);
    }

    @Override
    public int getIconWidth() {
        return image.getIconWidth();
    }

    @Override
    public int getIconHeight() {
        return image.getIconHeight();
    }
}
