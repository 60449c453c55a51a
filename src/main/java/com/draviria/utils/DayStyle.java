package com.draviria.utils;

import java.text.DateFormatSymbols;
import java.util.Arrays;

/**
 * Short weekday and month names in the default locale.
 */
public final class DayStyle {
    private DayStyle() { }

    /**
     * Short name of a Calendar.DAY_OF_WEEK value, e.g. Calendar.MONDAY gives "Mon".
     */
    public static String getWeekDayName(int dayOfWeek) {
        // Index 0 is unused, so Calendar.SUNDAY (1) to SATURDAY (7) index the array directly.
        return new DateFormatSymbols().getShortWeekdays()[dayOfWeek];
    }

    /**
     * The twelve short month names, indexed by Calendar.MONTH.
     */
    public static String[] getMonthNames() {
        // Drops the 13th entry, which is for Calendar.UNDECIMBER.
        return Arrays.copyOf(new DateFormatSymbols().getShortMonths(), 12);
    }
}
