/*
 * Builds one month page of a calendar grid. onCreate sizes the cells from the screen width and
 * creates the container. Once setSelectedDay has supplied a calendar, onCreateView finds the
 * grid's first date and its row count, fills a FixedGridLayout with rows times seven day cells,
 * and labels them through updateCalendar. updateCalendarHeight can later recompute the rows and
 * append cells. The selected calendar is shared with the caller, and updateCalendar may change its
 * day of month.
 */
package com.draviria.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.draviria.utils.CalendarUtil;
import com.draviria.utils.LogUtils;
import com.draviria.utils.ViewUtils;
import com.draviria.view.DateWidgetDayCell;
import com.draviria.view.FixedGridLayout;
import com.draviria.view.interfac.NotifyDataChange;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * One month page of the calendar view pager.
 */
public class CalendarMainViewPagerItemFragment extends Fragment {

    /**
     * Layout for list
     */
    private LinearLayout layContent = null;

    /**
     * SelectedSate Calendar
     */
    private Calendar calSelected;

    /**
     * Calendar GridView
     */
    private FixedGridLayout canlendarLayout = null;

    /**
     * CalendarViewCell Width
     */
    private int Cell_Width = 0;
    /**
     * CalendarViewCell height
     */
    private int Cell_height = 0;

    /**
     * Calendar Rows
     */
    private int mRows_calendar = -1;

    /**
     * Calendar Cols
     */
    private final int mCols_calendar = 7;

    /**
     * CalendarMonth
     */
    private int iMonthViewCurrentMonth = 0;
    /**
     * CalendarYear
     */
    private int iMonthViewCurrentYear = 0;
    /**
     * Count of leading cells that belong to the previous month, set by UpdateStartDateForMonth;
     * for example, 2 when weeks start on Sunday and the month starts on a Tuesday (DAY_OF_WEEK 3
     * minus SUNDAY 1).
     */
    private int mLastMonthDaysNum;
    /**
     * FirstDayOfWeek
     */
    private int iFirstDayOfWeek = 1;
    private NotifyDataChange mNodity;


    /**
     * Day cells in grid order, so index 0 shows calStartDate and each later index shows the next
     * day; rebuilt on every onCreateView and set to null in onDestroy.
     */
    private ArrayList<DateWidgetDayCell> days = new ArrayList<DateWidgetDayCell>();

    /**
     * Date shown in the top-left cell; getCalendarStartDate changes this same object in place and
     * returns it.
     */
    public Calendar calStartDate = Calendar.getInstance();

    /**
     * The handler keeps only a weak reference, so a message still in the queue does not keep the
     * fragment alive.
     */
    public CalendarMainViewPagerItemFragment() {
        mHandler = new MyInnerHandler(this);
    }

    /**
     * Stores the caller's object itself, so clamping in updateCalendar changes it. It must be
     * called before the view is created, or onCreateView returns an empty container.
     */
    public void setSelectedDay(Calendar aCurDay) {
        this.calSelected = aCurDay;
    }

    public void setNotifyDataChange(NotifyDataChange aDataChange) {
        mNodity = aDataChange;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int screen_w = dm.widthPixels;
        // Integer division truncates, so one pixel is added so that seven cells cover the full
        // width; for example, 1080 / 7 = 154, plus 1 gives 155, and 7 × 155 = 1085.
        Cell_Width = (screen_w / mCols_calendar) + 1;

        layContent = CalendarUtil.createLayout(getActivity(), 1);

        // A width of -1 is MATCH_PARENT; the fixed height rp(228) is the same height the grid
        // later divides among its rows.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, ViewUtils.rp(228));
        layContent.setLayoutParams(lp);
        layContent.setOrientation(LinearLayout.VERTICAL);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Every later step reads calSelected, so without a selection only the empty container is
        // returned.
        if (calSelected == null) {
            return layContent;
        }
        // The same layContent is reused each time the view is recreated. Clearing its old parent
        // detaches it, so it can be returned and attached again.
        ViewGroup parent = (ViewGroup) layContent.getParent();
        if (parent != null) {
            parent.removeAllViewsInLayout();
        }
        layContent.removeAllViews();
        days.clear();
        calStartDate = getCalendarStartDate();
        // The row count depends on the leading-day count that getCalendarStartDate has just
        // stored. Cell height is the grid height divided by the rows and truncated, so the row
        // count must not be zero.
        mRows_calendar = CalendarUtil.getCurrentCalRows(calStartDate, mLastMonthDaysNum, mCols_calendar);
        Cell_height = (ViewUtils.rp(228)) / mRows_calendar;

        canlendarLayout = new FixedGridLayout(getActivity(), Cell_Width * mCols_calendar, ViewUtils.rp(228));
        canlendarLayout.setClipChildren(true);
        canlendarLayout.setCellWidth(Cell_Width);
        canlendarLayout.setCellHeight(Cell_height);

        // Appending at the current child count keeps child order equal to list order, which
        // updateCalendar relies on to match dates to cells.
        for (int r = 0; r < mRows_calendar * mCols_calendar; r++) {
            DateWidgetDayCell day = new DateWidgetDayCell(getActivity(), Cell_Width, Cell_Width,false);
            day.setState(false);
            days.add(day);
            int count = canlendarLayout.getChildCount();
            canlendarLayout.addView(day, count);
        }

        // Labels run only after every cell exists.
        updateCalendar();

        layContent.addView(canlendarLayout);

        return layContent;
    }



    @Override
    public void onDestroy() {
        // After this, days is null, so updateCalendar and updateCalendarHeight must not run again
        // on this instance.
        if (days != null) {
            days.clear();
            days = null;
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.d("EventsgalleryItemFragment...onActivityResult %s", requestCode);
    }

    /**
     * A selection of 0 milliseconds means "no selection", so the current time is used instead.
     * Either way, the result is snapped back to the start of the week that contains day 1 of that
     * month.
     */
    private Calendar getCalendarStartDate() {
        Calendar calToday = Calendar.getInstance();
        calToday.setTimeInMillis(System.currentTimeMillis());
        calToday.setFirstDayOfWeek(iFirstDayOfWeek);

        if (calSelected.getTimeInMillis() == 0) {
            calStartDate.setTimeInMillis(System.currentTimeMillis());
            calStartDate.setFirstDayOfWeek(iFirstDayOfWeek);
        } else {
            calStartDate.setTimeInMillis(calSelected.getTimeInMillis());
            calStartDate.setFirstDayOfWeek(iFirstDayOfWeek);
        }

        UpdateStartDateForMonth();
        return calStartDate;
    }

    /**
     * Records the page's month and year before moving the date. It then goes to day 1 at midnight
     * and steps back iDay days, with iDay from 0 to 6. For example, with a Sunday start and a
     * month beginning on Wednesday (DAY_OF_WEEK 4), iDay is 3; with a Monday start and a month
     * beginning on Sunday, 1 - 2 = -1 becomes 6. Any other first-day value leaves iDay at 0.
     */
    private void UpdateStartDateForMonth() {
        iMonthViewCurrentMonth = calStartDate.get(Calendar.MONTH);
        iMonthViewCurrentYear = calStartDate.get(Calendar.YEAR);

        // move to the first day of the month, midnight
        calStartDate.set(Calendar.DAY_OF_MONTH, 1);
        calStartDate.set(Calendar.HOUR_OF_DAY, 0);
        calStartDate.set(Calendar.MINUTE, 0);
        calStartDate.set(Calendar.SECOND, 0);

        int iDay = 0;
        int iStartDay = iFirstDayOfWeek;

        if (iStartDay == Calendar.MONDAY) {
            iDay = calStartDate.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;
            if (iDay < 0) {
                iDay = 6;
            }
        }

        if (iStartDay == Calendar.SUNDAY) {
            iDay = calStartDate.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
            if (iDay < 0) {
                iDay = 6;
            }
        }
        mLastMonthDaysNum = iDay;
        // A negative add on DAY_OF_WEEK moves back whole days and rolls into the previous month or
        // year as needed.
        calStartDate.add(Calendar.DAY_OF_WEEK, -iDay);
    }

    /**
     * Requires onCreateView to have built the grid. temp takes the stored year and month, and all
     * other fields come from the current time. Cells are only appended when rows grow. When rows
     * shrink, size is zero or negative, the loop does not run, and the surplus cells stay.
     */
    public void updateCalendarHeight() {
        Calendar temp = Calendar.getInstance();
        temp.set(Calendar.YEAR, iMonthViewCurrentYear);
        temp.set(Calendar.MONTH, iMonthViewCurrentMonth);
        mRows_calendar = CalendarUtil.getCurrentCalRows(temp, mLastMonthDaysNum, mCols_calendar);
        canlendarLayout.setRow(mCols_calendar, mRows_calendar);
        Cell_height = (ViewUtils.rp(228)) / mRows_calendar;
        canlendarLayout.setCellHeight(Cell_height);
        int size = mRows_calendar * mCols_calendar - days.size();
        for (int r = 0; r < size; r++) {
            DateWidgetDayCell day = new DateWidgetDayCell(getActivity(), Cell_Width, Cell_height,false);
            day.setState(false);
            days.add(day);
            int count = canlendarLayout.getChildCount();
            canlendarLayout.addView(day, count);
        }


    }

    /**
     * Walks the cells from calStartDate, one day per cell, and marks which cell is today.
     * Selection is applied only to cells that report they are in the active month, using the page
     * month passed to setData.
     */
    private DateWidgetDayCell updateCalendar() {
        DateWidgetDayCell daySelected = null;

        boolean bIsSelection = false;

        // Zero milliseconds is treated as having nothing selected, matching getCalendarStartDate.
        if (calSelected.getTimeInMillis() != 0) {
            bIsSelection = true;
        } else {
            bIsSelection = false;
        }

        int iSelectedDay = calSelected.get(Calendar.DAY_OF_MONTH);

        Calendar calToday = Calendar.getInstance();
        Calendar calCalendar = Calendar.getInstance();
        calCalendar.setTimeInMillis(calStartDate.getTimeInMillis());

        for (int i = 0, size = days.size(); i < size; i++) {
            final int iYear = calCalendar.get(Calendar.YEAR);
            final int iMonth = calCalendar.get(Calendar.MONTH);
            final int iDay = calCalendar.get(Calendar.DAY_OF_MONTH);
            final int number = CalendarUtil.getCurrentDisplayMonthDateNum(calCalendar);
            DateWidgetDayCell dayCell = days.get(i);
            // A null cell ends the walk, so the cells after it keep their old labels.
            if (dayCell == null) {
                daySelected = null;
                return daySelected;
            }

            boolean bToday = false;
            if (calToday.get(Calendar.YEAR) == iYear && calToday.get(Calendar.MONTH) == iMonth && calToday.get(Calendar.DAY_OF_MONTH) == iDay) {
                bToday = true;
            }
            dayCell.setData(iYear, iMonth, iDay, bToday, iMonthViewCurrentMonth);

            // update status
            boolean bSelected = false;

            if (bIsSelection && (dayCell.getIsActiveMonth() == true)) {
                // If the selected day is beyond this cell's number, it is lowered to that value
                // and written back into calSelected; for example, 31 becomes 30 when number is 30.
                if (iSelectedDay > number) {
                    iSelectedDay = number;
                    calSelected.set(Calendar.DAY_OF_MONTH, iSelectedDay);
                }
                if (iSelectedDay == iDay) {
                    bSelected = true;
                }
            }

            dayCell.setSelected(bSelected);
            if (dayCell.getIsActiveMonth()) {
            }
            // Adding to DATE rolls over month ends, so trailing cells show the next month.
            calCalendar.add(Calendar.DATE, 1);

            dayCell.invalidate();
        }
        // Containers are redrawn after all cells have been updated.
        canlendarLayout.invalidate();
        layContent.invalidate();
        return daySelected;
    }

    private MyInnerHandler mHandler;

    /**
     * Holds the fragment through a WeakReference for the reason given at the constructor.
     */
    static class MyInnerHandler extends Handler {

        WeakReference<CalendarMainViewPagerItemFragment> mFrag;

        MyInnerHandler(CalendarMainViewPagerItemFragment aFragment) {
            mFrag = new WeakReference<CalendarMainViewPagerItemFragment>(aFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            CalendarMainViewPagerItemFragment theFrag = mFrag.get();

            int what = msg.what;
        }
    }

}
