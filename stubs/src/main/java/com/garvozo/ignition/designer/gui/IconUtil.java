// Stand-in for the host designer's icon lookup: images from the classpath; a missing image gives a
// blank (transparent) placeholder of the asked size.
package com.garvozo.ignition.designer.gui;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.ImageIcon;

public final class IconUtil {

    public static final int S_16 = 16;
    public static final int S_32 = 32;

    private IconUtil() {
    }

    /** An image under the classpath root ("/images/" + path, else "/" + path). */
    public static ImageIcon getRootIcon(String path) {
        URL url = IconUtil.class.getResource("/images/" + path);
        if (url == null) {
            url = IconUtil.class.getResource("/" + path);
        }
        return url != null ? new ImageIcon(url) : blank(path.contains("32") ? S_32 : S_16);
    }

    /** An image next to the class. */
    public static ImageIcon getRootIcon(Class<?> anchor, String name) {
        URL url = anchor.getResource(name);
        return url != null ? new ImageIcon(url) : blank(name.contains("large") ? S_32 : S_16);
    }

    public static ImageIcon getRootIconScaled(Class<?> anchor, String name, int size) {
        return scaled(anchor.getResource(name), size);
    }

    /** A named designer icon, 16 pixels. */
    public static ImageIcon getIcon(String name) {
        return getIcon(name, S_16);
    }

    public static ImageIcon getIcon(String name, int size) {
        URL url = IconUtil.class.getResource("/images/icons/" + size + "/" + name + ".png");
        return scaled(url, size);
    }

    /** The image at the URL scaled to size x size; a blank one when the URL is null. */
    public static ImageIcon scaled(URL url, int size) {
        if (url == null) {
            return blank(size);
        }
        ImageIcon icon = new ImageIcon(url);
        if (icon.getIconWidth() == size && icon.getIconHeight() == size) {
            return icon;
        }
        return new ImageIcon(icon.getImage().getScaledInstance(size, size, Image.SCALE_SMOOTH));
    }

    private static ImageIcon blank(int size) {
        return new ImageIcon(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB));
    }
}
