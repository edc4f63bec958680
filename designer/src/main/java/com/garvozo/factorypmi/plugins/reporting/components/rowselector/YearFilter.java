/*
 * Groups dates by their calendar year in the default time zone, so each year gets its own node. A
 * copy keeps only the base settings.
 */
package com.garvozo.factorypmi.plugins.reporting.components.rowselector;

import java.util.Calendar;

/**
 * Groups dates by their year.
 */
public class YearFilter extends DateFieldFilter {

    private static final long serialVersionUID = 1L;

    public YearFilter() {
        super(Calendar.YEAR);
    }

    @Override
    public Filter copyFilter() {
        return copyBaseTo(new YearFilter());
    }

    @Override
    public String toString() {
        return "Year";
    }
}
