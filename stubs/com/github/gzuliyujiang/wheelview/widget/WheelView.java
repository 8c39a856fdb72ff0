/*
 * Stand-in for the wheel picker library (com.github.gzuliyujiang.wheelview), which no reachable
 * registry serves: one wheel of names; formatItem gives the text a wheel shows for an item.
 */
package com.github.gzuliyujiang.wheelview.widget;

import android.content.Context;
import android.widget.NumberPicker;

import java.util.List;

public class WheelView extends NumberPicker {
    public WheelView(Context context) {
        super(context);
        setWrapSelectorWheel(false);
    }

    public String formatItem(Object item) {
        return item == null ? "" : item.toString();
    }

    /** Shows the names and selects the one equal to def (else the first). */
    public void setData(List<String> names, String def) {
        setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(Math.max(0, names.size() - 1));
        if (!names.isEmpty()) setDisplayedValues(names.toArray(new String[0]));
        int i = names.indexOf(def);
        setValue(i < 0 ? 0 : i);
    }
}
