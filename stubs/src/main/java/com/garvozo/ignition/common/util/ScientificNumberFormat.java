// Stand-in for the host platform's number format for any magnitude: plain decimals (up to four places) for
// ordinary numbers, scientific notation (e.g. 1.5E-7) for very small or very large ones; parses both forms.
package com.garvozo.ignition.common.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

public class ScientificNumberFormat extends NumberFormat {

    private final DecimalFormat plain = new DecimalFormat("0.####", DecimalFormatSymbols.getInstance(Locale.ROOT));
    private final DecimalFormat scientific = new DecimalFormat("0.####E0", DecimalFormatSymbols.getInstance(Locale.ROOT));

    @Override
    public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
        double abs = Math.abs(number);
        boolean sci = abs != 0 && (abs < 1e-4 || abs >= 1e9);
        return (sci ? scientific : plain).format(number, toAppendTo, pos);
    }

    @Override
    public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
        return format((double) number, toAppendTo, pos);
    }

    @Override
    public Number parse(String source, ParsePosition parsePosition) {
        return scientific.parse(source.toUpperCase(Locale.ROOT), parsePosition);
    }
}
