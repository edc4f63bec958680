// Stand-in for the report engine's preferences: the class whose package node holds the engine's user preferences.
package com.garvozo.rm.base;

import java.util.prefs.Preferences;

public class RMPrefsUtils {
    private static Class<?> prefsClass = RMPrefsUtils.class;

    public static void setPrefsClass(Class<?> aClass) {
        prefsClass = aClass;
    }

    public static Preferences getPrefs() {
        return Preferences.userNodeForPackage(prefsClass);
    }
}
