/*
 * Stand-in for the calendar library (com.haibin.calendarview), which no reachable registry
 * serves: the layout that holds a CalendarView and the content below it; mWeekPager is the
 * calendar's one-week strip.
 */
package com.haibin.calendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class CalendarLayout extends LinearLayout {
    public View mWeekPager;

    public CalendarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mWeekPager = new View(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof CalendarView) mWeekPager = ((CalendarView) getChildAt(i)).getWeekViewPager();
        }
    }
}
