package com.garvozo.factorypmi.plugins.reporting.components.rowselector;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Groups dates that read the same in a date format (e.g. "MMM yyyy" groups by month and year), in date order.
 */
public class CustomDateFilter extends Filter {

    private static final long serialVersionUID = 1L;

    private String dateFormatString = "yyyy-MM-dd";

    @Override
    public Comparable<?> getGroup(Object value) {
        if (!(value instanceof Date date)) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(dateFormatString);
        String text = format.format(date);
        try {
            // The date the text stands for: the first moment of the group, which orders the groups in time.
            return format.parse(text);
        } catch (ParseException e) {
            return text;
        }
    }

    @Override
    public String getGroupText(Object group) {
        return group instanceof Date date ? new SimpleDateFormat(dateFormatString).format(date) : String.valueOf(group);
    }

    public String getDateFormatString() {
        return dateFormatString;
    }

    public void setDateFormatString(String dateFormatString) {
        this.dateFormatString = dateFormatString;
    }

    @Override
    public Filter copyFilter() {
        CustomDateFilter copy = copyBaseTo(new CustomDateFilter());
        copy.setDateFormatString(dateFormatString);
        return copy;
    }

    @Override
    public String toString() {
        return "Custom Date";
    }
}
