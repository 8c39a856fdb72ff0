/*
 * Stand-in for the calendar library (com.haibin.calendarview), which no reachable registry
 * serves: the month grid of a CalendarView, six weeks of seven day cells (Sunday first). A cell
 * shows the day and, under it, the label that the trans tree holds for that day under
 * "calc_days.<yyyyMMdd>". Tapping a cell asks the CalendarView to select it.
 */
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivenex.Utils.TreeNode;

public class MonthViewPager extends LinearLayout {
    protected final CalendarView owner;
    protected TreeNode trans = new TreeNode();

    MonthViewPager(Context context, CalendarView owner) {
        super(context);
        this.owner = owner;
        setOrientation(VERTICAL);
    }

    public void setTrans(TreeNode trans) {
        this.trans = trans == null ? new TreeNode() : trans;
        owner.update();
    }

    /** The first day shown: the Sunday on or before the first of the shown month. */
    protected java.util.Calendar firstCell() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(owner.shownYear, owner.shownMonth - 1, 1);
        c.add(java.util.Calendar.DAY_OF_MONTH, 1 - c.get(java.util.Calendar.DAY_OF_WEEK));
        return c;
    }

    protected int weeks() {
        return 6;
    }

    void render() {
        removeAllViews();
        java.util.Calendar c = firstCell();
        for (int w = 0; w < weeks(); w++) {
            LinearLayout row = new LinearLayout(getContext());
            for (int d = 0; d < 7; d++) {
                final Calendar day = new Calendar(c.get(java.util.Calendar.YEAR),
                        c.get(java.util.Calendar.MONTH) + 1, c.get(java.util.Calendar.DAY_OF_MONTH));
                String label = trans.get("calc_days." + day.toString());
                day.setScheme(label);
                TextView cell = new TextView(getContext());
                cell.setGravity(Gravity.CENTER);
                cell.setText(label.isEmpty() ? String.valueOf(day.getDay()) : day.getDay() + "\n" + label);
                boolean inMonth = day.getMonth() == owner.shownMonth;
                boolean selected = owner.isSelected(day);
                cell.setTextColor(!owner.inRange(day) ? Color.LTGRAY : selected ? Color.WHITE : inMonth ? Color.BLACK : Color.GRAY);
                cell.setBackgroundColor(selected ? Color.rgb(0x1e, 0x88, 0xe5) : Color.TRANSPARENT);
                cell.setOnClickListener(v -> owner.onDayClick(day));
                row.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
                c.add(java.util.Calendar.DAY_OF_MONTH, 1);
            }
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }
}
