// Stand-in for the engine toolkit's string utilities.
package com.garvozo.snap.util;

public class StringUtils {

    /** True for null and for the empty string. */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
