/*
 * Stand-in for the calendar library (com.haibin.calendarview), which no reachable registry
 * serves: the one-week strip of a CalendarView, the week of its selected day (or of the first of
 * the shown month), drawn like the month grid.
 */
package com.haibin.calendarview;

import android.content.Context;

public class WeekViewPager extends MonthViewPager {
    WeekViewPager(Context context, CalendarView owner) {
        super(context, owner);
    }

    @Override
    protected java.util.Calendar firstCell() {
        Calendar sel = owner.selected;
        if (sel == null || sel.getMonth() != owner.shownMonth || sel.getYear() != owner.shownYear)
            return super.firstCell();
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(sel.getYear(), sel.getMonth() - 1, sel.getDay());
        c.add(java.util.Calendar.DAY_OF_MONTH, 1 - c.get(java.util.Calendar.DAY_OF_WEEK));
        return c;
    }

    @Override
    protected int weeks() {
        return 1;
    }
}
