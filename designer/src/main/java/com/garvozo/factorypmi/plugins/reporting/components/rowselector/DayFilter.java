/*
 * Groups dates by their day of the month alone, so the 3rd of May and the 3rd of June fall into
 * one node, group 3. A copy keeps only the base settings.
 */
package com.garvozo.factorypmi.plugins.reporting.components.rowselector;

import java.util.Calendar;

/**
 * Groups dates by their day of the month.
 */
public class DayFilter extends DateFieldFilter {

    private static final long serialVersionUID = 1L;

    public DayFilter() {
        super(Calendar.DAY_OF_MONTH);
    }

    @Override
    public Filter copyFilter() {
        return copyBaseTo(new DayFilter());
    }

    @Override
    public String toString() {
        return "Day";
    }
}
