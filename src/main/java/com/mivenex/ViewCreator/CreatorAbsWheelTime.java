/*
 * Reuses the wheel base with two pickers side by side: _values holds the hours and _mins the
 * minute steps, and the class converts between their indexes and an "HH:mm" string. Binding, user
 * turns and field handling come from the base class.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Two wheels, hours 00-23 and minutes 00-59 (in steps of "step" minutes, default 1); the field
 * holds the time as "HH:mm".
 */
public class CreatorAbsWheelTime extends CreatorAbsWheel {

	NumberPicker _minute;
	final List<String> _mins = new ArrayList<>();

	@Override
	public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate) {
		init(vidx, parent, node, rect, rate);
		// A step of 15 gives minutes 00, 15, 30 and 45; zero or less falls back to 1.
		int step = _node.getInt("step") > 0 ? _node.getInt("step") : 1;
		for (int h = 0; h < 24; h++) {
			_values.add(String.format(Locale.US, "%02d", h));
		}
		for (int m = 0; m < 60; m += step) {
			_mins.add(String.format(Locale.US, "%02d", m));
		}
		LinearLayout box = new LinearLayout(parent.getContext());
		_gv = box;
		// _wheel holds the hour wheel, so inherited code that reads _wheel sees the hours.
		_wheel = newWheel(parent.getContext(), _values, null);
		_minute = newWheel(parent.getContext(), _mins, null);
		box.addView(_wheel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		box.addView(_minute, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		styleLayout(box);
		if (ViewHelper.hasBind(_node)) {
			setValue(ViewHelper.getBind(_node));
		}
		_user = true;
		parent.addView(box, boxParams());
		return 0;
	}

	@Override
	public String getValue() {
		return _values.get(_wheel.getValue()) + ":" + _mins.get(_minute.getValue());
	}

	@Override
	public void setValue(String v) {
		String[] hm = v.split(":");
		if (hm.length < 2) {
			return;
		}
		// Single digits are padded, so "9:5" matches "09" and "05"; a minute that is not a
		// multiple of step, or an hour outside 00-23, leaves that wheel unchanged.
		int h = _values.indexOf(hm[0].trim().length() == 1 ? "0" + hm[0].trim() : hm[0].trim());
		int m = _mins.indexOf(hm[1].trim().length() == 1 ? "0" + hm[1].trim() : hm[1].trim());
		if (h >= 0) {
			_wheel.setValue(h);
		}
		if (m >= 0) {
			_minute.setValue(m);
		}
	}
}
