/*
 * Groups dates by Calendar.MONTH and names each node with the month names of the default locale.
 */
package com.garvozo.factorypmi.plugins.reporting.components.rowselector;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * Groups dates by their month, shown by name.
 */
public class MonthFilter extends DateFieldFilter {

    private static final long serialVersionUID = 1L;

    public MonthFilter() {
        super(Calendar.MONTH);
    }

    @Override
    public String getGroupText(Object group) {
        // The group is zero-based, as Calendar.MONTH is, so it indexes the names directly: 0 gives
        // January and 11 gives December in English.
        return DateFormatSymbols.getInstance().getMonths()[(Integer) group];
    }

    @Override
    public Filter copyFilter() {
        return copyBaseTo(new MonthFilter());
    }

    @Override
    public String toString() {
        return "Month";
    }
}
