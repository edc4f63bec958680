/*
 * Groups column values by exact number, so each distinct value gets its own node. Numbers of
 * different boxed types are first brought to one type so that they compare and merge.
 */
package com.garvozo.factorypmi.plugins.reporting.components.rowselector;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * Groups rows by each distinct number, in numeric order; the number is shown in a decimal format when one is set.
 */
public class DiscreteFilter extends Filter {

    private static final long serialVersionUID = 1L;

    private String formatString = "";

    @Override
    public Comparable<?> getGroup(Object value) {
        if (value instanceof Number number) {
            // Double, Float and BigDecimal become Double and all other numbers become Long, so
            // Integer 5 and Long 5 both give 5L and land in one group.
            return number instanceof Double || number instanceof Float || number instanceof BigDecimal
                    ? (Comparable<?>) number.doubleValue()
                                                                       : (Comparable<?>) number.longValue();
        }
        // A non-numeric value groups by itself if it is Comparable; any other value gets no group.
        return value instanceof Comparable<?> comparable ? comparable : null;
    }

    @Override
    public String getGroupText(Object group) {
        // With a null or blank format the plain value is shown; the format "0.00" shows 2.5 as
        // 2.50 in an English locale.
        if (group instanceof Number number && formatString != null && !formatString.isBlank()) {
            return new DecimalFormat(formatString).format(number);
        }
        return String.valueOf(group);
    }

    public String getFormatString() {
        return formatString;
    }

    public void setFormatString(String formatString) {
        this.formatString = formatString;
    }

    @Override
    public Filter copyFilter() {
        DiscreteFilter copy = copyBaseTo(new DiscreteFilter());
        copy.setFormatString(formatString);
        return copy;
    }

    @Override
    public String toString() {
        return "Discrete";
    }
}
