// Stand-in for the host platform's calendar time units.
package com.garvozo.ignition.common.util;

import java.util.Calendar;
import java.util.Date;

public enum TimeUnits {
    MS(Calendar.MILLISECOND, 1L),
    SEC(Calendar.SECOND, 1000L),
    MIN(Calendar.MINUTE, 60_000L),
    HOUR(Calendar.HOUR_OF_DAY, 3_600_000L),
    DAY(Calendar.DAY_OF_MONTH, 86_400_000L),
    WEEK(Calendar.WEEK_OF_YEAR, 7 * 86_400_000L),
    MONTH(Calendar.MONTH, 30 * 86_400_000L),
    YEAR(Calendar.YEAR, 365 * 86_400_000L);

    private final int calendarField;
    private final long approxMillis;

    TimeUnits(int calendarField, long approxMillis) {
        this.calendarField = calendarField;
        this.approxMillis = approxMillis;
    }

    /** The date {@code amount} of these units before {@code date} (calendar arithmetic). */
    public Date before(Date date, int amount) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(calendarField, -amount);
        return cal.getTime();
    }

    /** {@code amount} units in milliseconds (months as 30 days, years as 365 days). */
    public long toMillis(long amount) {
        return amount * approxMillis;
    }
}
