/*
 * Stand-in for the calendar library (com.haibin.calendarview), which no reachable registry
 * serves: a month grid (with a one-week strip above it) that pages by month, selects a day, or in
 * multi mode several, within a range, and reports selections and month/year changes to its
 * listeners. Only the members this app calls are here.
 */
package com.haibin.calendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the shown month, the selection and the date range itself, and redraws both pagers through
 * update when the month, range or selection changes; a tap reaches onDayClick, which asks the
 * intercept listener first, then checks the range, then toggles the day in the multi set or moves
 * the single selection, paging to its month when it lies outside the shown one.
 */
public class CalendarView extends FrameLayout {
    public interface OnCalendarSelectListener {
        void onCalendarOutOfRange(Calendar calendar);

        void onCalendarSelect(Calendar calendar, boolean isClick);
    }

    public interface OnCalendarMultiSelectListener {
        void onCalendarMultiSelectOutOfRange(Calendar calendar);

        void onMultiSelectOutOfSize(Calendar calendar, int maxSize);

        void onCalendarMultiSelect(Calendar calendar, int curSize, int maxSize);
    }

    public interface OnCalendarInterceptListener {
        boolean onCalendarIntercept(Calendar calendar);

        void onCalendarInterceptClick(Calendar calendar, boolean isClick);
    }

    public interface OnMonthChangeListener {
        void onMonthChange(int year, int month);
    }

    public interface OnYearChangeListener {
        void onYearChange(int year);
    }

    private static final int MAX_MULTI = Integer.MAX_VALUE;
    private final Calendar today;
    private final MonthViewPager monthPager;
    private final WeekViewPager weekPager;
    int shownYear;
    int shownMonth;
    Calendar selected;
    private final List<Calendar> multi = new ArrayList<Calendar>();
    private boolean multiMode = false;
    private int minKey = 19000101;
    private int maxKey = 20991231;
    private OnCalendarSelectListener selectListener;
    private OnCalendarMultiSelectListener multiListener;
    private OnCalendarInterceptListener interceptListener;
    private OnMonthChangeListener monthListener;
    private OnYearChangeListener yearListener;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        java.util.Calendar now = java.util.Calendar.getInstance();
        today = new Calendar(now.get(java.util.Calendar.YEAR), now.get(java.util.Calendar.MONTH) + 1,
                now.get(java.util.Calendar.DAY_OF_MONTH));
        shownYear = today.getYear();
        shownMonth = today.getMonth();
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        weekPager = new WeekViewPager(context, this);
        monthPager = new MonthViewPager(context, this);
        weekPager.setVisibility(GONE);
        box.addView(weekPager);
        box.addView(monthPager);
        addView(box);
        update();
    }

    public MonthViewPager getMonthViewPager() {
        return monthPager;
    }

    public WeekViewPager getWeekViewPager() {
        return weekPager;
    }

    public int getCurYear() {
        return today.getYear();
    }

    public int getCurMonth() {
        return today.getMonth();
    }

    public int getCurDay() {
        return today.getDay();
    }

    public void setRange(int minYear, int minMonth, int minDay, int maxYear, int maxMonth, int maxDay) {
        minKey = minYear * 10000 + minMonth * 100 + minDay;
        maxKey = maxYear * 10000 + maxMonth * 100 + maxDay;
        update();
    }

    boolean inRange(Calendar c) {
        return c.key() >= minKey && c.key() <= maxKey;
    }

    boolean isSelected(Calendar c) {
        return multiMode ? multi.contains(c) : c.equals(selected);
    }

    public void setSelectMultiMode() {
        multiMode = true;
    }

    /**
     * Does nothing in this stub, whereas the library draws its week strip with instances of the
     * given class.
     */
    public void setWeekView(Class<?> cls) {
    }

    /**
     * Does nothing in this stub, whereas the library draws its month pages with instances of the
     * given class.
     */
    public void setMonthView(Class<?> cls) {
    }

    public void setOnCalendarSelectListener(OnCalendarSelectListener l) {
        selectListener = l;
    }

    public void setOnCalendarMultiSelectListener(OnCalendarMultiSelectListener l) {
        multiListener = l;
    }

    public void setOnCalendarInterceptListener(OnCalendarInterceptListener l) {
        interceptListener = l;
    }

    public void setOnMonthChangeListener(OnMonthChangeListener l) {
        monthListener = l;
    }

    public void setOnYearChangeListener(OnYearChangeListener l) {
        yearListener = l;
    }

    public List<Calendar> getMultiSelectCalendars() {
        return new ArrayList<Calendar>(multi);
    }

    public void clearMultiSelect() {
        multi.clear();
        update();
    }

    public void scrollToPre() {
        showMonth(shownMonth == 1 ? shownYear - 1 : shownYear, shownMonth == 1 ? 12 : shownMonth - 1);
    }

    public void scrollToNext() {
        showMonth(shownMonth == 12 ? shownYear + 1 : shownYear, shownMonth == 12 ? 1 : shownMonth + 1);
    }

    private void showMonth(int year, int month) {
        boolean yearChanged = year != shownYear;
        shownYear = year;
        shownMonth = month;
        update();
        if (monthListener != null) monthListener.onMonthChange(year, month);
        if (yearChanged && yearListener != null) yearListener.onYearChange(year);
    }

    /** Redraws the grid, e.g. after the day labels changed. */
    public void update() {
        if (monthPager == null) return;
        monthPager.render();
        weekPager.render();
    }

    void onDayClick(Calendar day) {
        if (interceptListener != null && interceptListener.onCalendarIntercept(day)) {
            interceptListener.onCalendarInterceptClick(day, true);
            return;
        }
        if (!inRange(day)) {
            if (multiMode && multiListener != null) multiListener.onCalendarMultiSelectOutOfRange(day);
            else if (selectListener != null) selectListener.onCalendarOutOfRange(day);
            return;
        }
        if (multiMode) {
            if (!multi.remove(day)) {
                if (multi.size() >= MAX_MULTI) {
                    if (multiListener != null) multiListener.onMultiSelectOutOfSize(day, MAX_MULTI);
                    return;
                }
                multi.add(day);
            }
            update();
            if (multiListener != null) multiListener.onCalendarMultiSelect(day, multi.size(), MAX_MULTI);
            return;
        }
        selected = day;
        if (day.getYear() != shownYear || day.getMonth() != shownMonth) showMonth(day.getYear(), day.getMonth());
        else update();
        if (selectListener != null) selectListener.onCalendarSelect(day, true);
    }
}
