// Stand-in for the host platform's format helpers.
package com.garvozo.ignition.common;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.Pattern;

public final class FormatUtil {

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s.]+$");

    private FormatUtil() {
    }

    /** Whether the text has the form local@domain.tld (no spaces, one '@'). */
    public static boolean isValidEmailFormat(String text) {
        return text != null && EMAIL.matcher(text.trim()).matches();
    }

    public static NumberFormat getIntegerInstance(Locale locale) {
        return NumberFormat.getIntegerInstance(locale);
    }
}
