// Stand-in for the host platform's name helper.
package com.garvozo.ignition.common.util;

import java.util.function.Predicate;

public final class NameUtil {

    private NameUtil() {
    }

    /** The base name when it is free, else "base 1", "base 2"... the first that is not taken. */
    public static String nextName(String base, Predicate<String> taken) {
        if (!taken.test(base)) {
            return base;
        }
        int i = 1;
        while (taken.test(base + " " + i)) {
            i++;
        }
        return base + " " + i;
    }
}
