// Stand-in for the host platform's TypeUtilities: small value conversions.
package com.garvozo.ignition.common;

public final class TypeUtilities {

    private TypeUtilities() {
    }

    /** null stays null; anything else is its string form. */
    public static String toString(Object value) {
        return value == null ? null : value.toString();
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
