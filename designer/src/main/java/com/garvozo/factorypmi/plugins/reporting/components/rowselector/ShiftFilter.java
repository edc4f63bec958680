/*
 * Groups timestamps by the configured work shift their time of day falls in. getGroup turns a date
 * into minutes since midnight and asks each Shift, in list order, whether it contains that minute.
 * The group is the shift's list index, so nodes sort by list position, and getGroupText maps the
 * index back to the shift's name. Because grouping and display share the shift list, the list must
 * keep its order between the two.
 */
package com.garvozo.factorypmi.plugins.reporting.components.rowselector;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Groups dates by the work shift their time of day falls in, in the order of the shifts. A shift whose end is not
 * after its start runs past midnight.
 */
public class ShiftFilter extends Filter {

    private static final long serialVersionUID = 1L;

    private List<Shift> shifts = new ArrayList<>();

    public ShiftFilter() {
        // The defaults are three eight-hour blocks that together cover the whole day; the last one
        // crosses midnight.
        shifts.add(new Shift("First", new Time(6, 0), new Time(14, 0)));
        shifts.add(new Shift("Second", new Time(14, 0), new Time(22, 0)));
        shifts.add(new Shift("Third", new Time(22, 0), new Time(6, 0)));
    }

    /** The index of the first shift the date's time of day falls in. */
    @Override
    public Comparable<?> getGroup(Object value) {
        if (!(value instanceof Date date)) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Counts minutes since midnight in the default time zone and ignores seconds, so 14:30:59
        // gives 870.
        int minute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        for (int i = 0; i < shifts.size(); i++) {
            // Only the first matching shift counts, so when shifts overlap, the earlier one in the
            // list takes the time.
            if (shifts.get(i).contains(minute)) {
                return i;
            }
        }
        // A time that no shift covers gets no group.
        return null;
    }

    @Override
    public String getGroupText(Object group) {
        // The index is the group from getGroup, so this relies on the list being unchanged since
        // grouping.
        return shifts.get((Integer) group).getName();
    }

    public List<Shift> getShifts() {
        return shifts;
    }

    public void setShifts(List<Shift> shifts) {
        this.shifts = shifts;
    }

    @Override
    public Filter copyFilter() {
        // The copy starts with the default shifts and then receives its own copies of these shifts
        // and times. Editing a copied Shift or Time therefore leaves this filter's shifts
        // unchanged.
        ShiftFilter copy = copyBaseTo(new ShiftFilter());
        List<Shift> copied = new ArrayList<>();
        for (Shift shift : shifts) {
            copied.add(new Shift(shift));
        }
        copy.setShifts(copied);
        return copy;
    }

    @Override
    public String toString() {
        return "Shift";
    }

    /** A named shift from a start time (included) to an end time (excluded). */
    public static class Shift implements Serializable {

        private static final long serialVersionUID = 1L;

        private String name = "Shift";
        private Time start = new Time(0, 0);
        private Time end = new Time(0, 0);

        public Shift() {
        }

        public Shift(Shift other) {
            this(other.name, new Time(other.start.getHour(), other.start.getMinute()),
                    new Time(other.end.getHour(), other.end.getMinute()));
        }

        Shift(String name, Time start, Time end) {
            this.name = name;
            this.start = start;
            this.end = end;
        }

        boolean contains(int minuteOfDay) {
            int from = start.getMinuteOfDay();
            int to = end.getMinuteOfDay();
            // When start is before end, the shift is a plain half-open range: 6:00 to 14:00 covers
            // minutes 360 up to 839.
            if (from < to) {
                return minuteOfDay >= from && minuteOfDay < to;
            }
            // Otherwise the shift wraps past midnight. For 22:00 to 6:00, from is 1320 and to is
            // 360, so 23:30 (1410) and 5:59 (359) match but 6:00 (360) does not. When start equals
            // end, every minute matches.
            return minuteOfDay >= from || minuteOfDay < to;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Time getStart() {
            return start;
        }

        public void setStart(Time start) {
            this.start = start;
        }

        public Time getEnd() {
            return end;
        }

        public void setEnd(Time end) {
            this.end = end;
        }
    }

    /** A time of day in hours and minutes, written "h:mm". */
    public static class Time implements Serializable {

        private static final long serialVersionUID = 1L;

        private int hour;
        private int minute;

        public Time() {
        }

        public Time(int hour, int minute) {
            this.hour = hour;
            this.minute = minute;
        }

        int getMinuteOfDay() {
            // Hour and minute are taken as set, with no range check, so 14:30 gives 870.
            return hour * 60 + minute;
        }

        public int getHour() {
            return hour;
        }

        public void setHour(int hour) {
            this.hour = hour;
        }

        public int getMinute() {
            return minute;
        }

        public void setMinute(int minute) {
            this.minute = minute;
        }

        @Override
        public String toString() {
            return String.format("%d:%02d", hour, minute);
        }
    }
}
