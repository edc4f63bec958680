// Stand-in for the report engine's font utilities: loads the machine's font names in the background.
package com.garvozo.rm.text;

import java.awt.GraphicsEnvironment;

public class RMFontUtils {
    private static volatile String[] fontNames;

    public static void startFontLoadingInBackground() {
        Thread t = new Thread(RMFontUtils::getFontNames, "RMFontLoader");
        t.setDaemon(true);
        t.start();
    }

    public static String[] getFontNames() {
        if (fontNames == null) {
            fontNames = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        }
        return fontNames;
    }
}
