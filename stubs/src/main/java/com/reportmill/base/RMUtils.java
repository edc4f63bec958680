// Stand-in for the legacy editor's runtime flags.
package com.reportmill.base;

public class RMUtils {
    /** Set when the editor runs inside an application (the designer). */
    public static boolean isApp;
    /** Set when the editor shares one window with its host. */
    public static boolean isOneWin;
    public static boolean isMac = System.getProperty("os.name", "").toLowerCase().contains("mac");
}
