// Stand-in for the legacy toolkit's font list: the names of the installed font families, loaded in the background.
package com.ribs;

import java.awt.GraphicsEnvironment;
import java.util.concurrent.CompletableFuture;

public class RUFonts {
    private static CompletableFuture<String[]> fontNames;

    /** Starts reading the installed font family names on a background thread. */
    public static synchronized void startFontLoadingInBackground() {
        if (fontNames == null) {
            fontNames = CompletableFuture.supplyAsync(
                    () -> GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
        }
    }

    /** The installed font family names (waits for the background load). */
    public static String[] getFontNames() {
        startFontLoadingInBackground();
        return fontNames.join();
    }
}
