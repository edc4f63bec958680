// Stand-in for the host client's SVG icon loader: the SVG images are not shipped, so each request answers a
// blank placeholder of the asked size (16x16 when none is given).
package com.garvozo.ignition.client.icons;

import javax.swing.Icon;

public final class SvgIconUtil {

    private static final int DEFAULT_SIZE = 16;

    private SvgIconUtil() {
    }

    public static Icon getIcon(String path) {
        return new BlankIcon(path, DEFAULT_SIZE, DEFAULT_SIZE);
    }

    public static Icon getIcon(Class<?> relativeTo, String name) {
        return getIcon(relativeTo, name, DEFAULT_SIZE, DEFAULT_SIZE);
    }

    public static Icon getIcon(Class<?> relativeTo, String name, int width, int height) {
        return new BlankIcon(name, width, height);
    }
}
