/*
 * Groups dates by the integer value of one calendar field, read through Calendar in the default
 * time zone, so each subclass only picks the field.
 */
package com.garvozo.factorypmi.plugins.reporting.components.rowselector;

import java.util.Calendar;
import java.util.Date;

/**
 * Base of the filters that group dates by one calendar field.
 */
abstract class DateFieldFilter extends Filter {

    private static final long serialVersionUID = 1L;

    private final int field;

    DateFieldFilter(int field) {
        this.field = field;
    }

    @Override
    public Comparable<?> getGroup(Object value) {
        if (!(value instanceof Date date)) {
            return null;
        }
        // The same field value in different periods shares a group: with the day field, the 5th of
        // January and the 5th of March both give 5.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(field);
    }
}
