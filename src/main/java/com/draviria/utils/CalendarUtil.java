package com.draviria.utils;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.Calendar;

/**
 * Month grid arithmetic for the calendar pages.
 */
public final class CalendarUtil {
    private CalendarUtil() { }

    /**
     * A LinearLayout filling its parent, with the given orientation (LinearLayout.VERTICAL = 1).
     */
    public static LinearLayout createLayout(Context context, int orientation) {
        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setOrientation(orientation);
        return layout;
    }

    /**
     * Grid rows for the shown month: its lastMonthDays leading cells plus its days, over cols,
     * rounded up. cal is either the grid's first cell, a week start lastMonthDays days before the
     * 1st of the shown month, or a day inside the shown month.
     */
    public static int getCurrentCalRows(Calendar cal, int lastMonthDays, int cols) {
        // Cloned so adding days does not move the caller's calendar.
        Calendar month = (Calendar) cal.clone();
        month.add(Calendar.DAY_OF_MONTH, lastMonthDays);
        // cal counts as the grid's first cell only if it starts a week and lastMonthDays later is
        // a 1st; otherwise cal itself lies in the shown month.
        if (month.get(Calendar.DAY_OF_MONTH) != 1 || cal.get(Calendar.DAY_OF_WEEK) != cal.getFirstDayOfWeek()) {
            month = cal;
        }
        int cells = lastMonthDays + getCurrentDisplayMonthDateNum(month);
        // Ceiling division: 3 leading cells plus 31 days are 34 cells, which fill 5 rows of 7.
        return (cells + cols - 1) / cols;
    }

    /**
     * Number of days in cal's month, e.g. 29 for February 2024.
     */
    public static int getCurrentDisplayMonthDateNum(Calendar cal) {
        return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
    }
}
