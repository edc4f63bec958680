// Stand-in for the legacy toolkit's utilities: the class whose package names the user preferences node.
package com.ribs;

import java.util.prefs.Preferences;

public class RibsUtils {
    private static Class<?> prefsClass = RibsUtils.class;

    public static void setPrefsClass(Class<?> aClass) {
        prefsClass = aClass;
    }

    /** The legacy editor's user preferences (e.g. the last folder chosen). */
    public static Preferences getPrefs() {
        return Preferences.userNodeForPackage(prefsClass);
    }
}
