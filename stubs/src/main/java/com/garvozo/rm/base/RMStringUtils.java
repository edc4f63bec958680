// Stand-in for the report engine's string utilities.
package com.garvozo.rm.base;

public class RMStringUtils {

    /** The string with every occurrence of the given part removed. */
    public static String delete(String s, String part) {
        return s == null || part == null || part.isEmpty() ? s : s.replace(part, "");
    }
}
