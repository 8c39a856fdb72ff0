/*
 * Date label: updateField and setField keep _date in step with the data, and a tap opens pickDate
 * at the current _date. The chosen date is shown and written to the binding, and it is passed to
 * the node's action when the node has one.
 */
package com.mivenex.ViewCreator;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.DatePicker;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Label showing a date field (a value in epoch seconds, above 1000000000, as its date); a tap
 * opens a date picker, the picked date ("format", default yyyy-MM-dd) becomes the field value,
 * goes to the binding and fires the node's action.
 */
public class CreatorAbsDate extends CreatorAbsLabel {

	interface OnDate {
		void onDate(String date);
	}

	String _date = "";

	/** Opens the platform date picker at cur (today when cur does not parse). */
	static void pickDate(Context ctx, String format, String cur, final OnDate done) {
		// Locale.US keeps the pattern's digits and month names independent of the device locale.
		final SimpleDateFormat fmt = new SimpleDateFormat(format.isEmpty() ? "yyyy-MM-dd" : format, Locale.US);
		final Calendar cal = Calendar.getInstance();
		try {
			// An unparsable or empty cur throws ParseException, which leaves cal at now, so the
			// picker opens on today.
			cal.setTime(fmt.parse(cur));
		} catch (ParseException e) {
		}
		new DatePickerDialog(ctx, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				// The picker's month is zero-based like Calendar's, so it passes straight through.
				cal.set(year, month, day);
				done.onDate(fmt.format(cal.getTime()));
			}
		}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
	}

	@Override
	public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate) {
		int r = super.create(vidx, parent, node, rect, rate);
		if (ViewHelper.hasBind(_node)) {
			setDate(ViewHelper.getBind(_node));
		}
		_text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickDate(v.getContext(), _node.get("format"), _date, new OnDate() {
					@Override
					public void onDate(String date) {
						// setDate runs first, so _date and the text already hold the new value
						// when the binding and the action see it.
						setDate(date);
						if (ViewHelper.hasBind(_node)) {
							ViewHelper.setBind(_vidx, _node, date);
						}
						if (_node.has("action")) {
							CmdHelper.viewAction(_vidx, _widget, _node, null, _trans + _node.get("trans_subfix"));
						}
					}
				});
			}
		});
		return r;
	}

	void setDate(String date) {
		_date = date;
		_text.setText(date.isEmpty() ? Lang.get(_node, "label") : date);
	}

	@Override
	public boolean updateField(TreeNode data) {
		if (data != null && !_node.get("field").isEmpty() && data.has(_node.get("field"))) {
			String f = _node.get("field");
			// A number above 1000000000 is taken as epoch seconds and formatted as Y-m-d; anything
			// else is shown as given. A shown date that does not parse with "format" makes the
			// picker open on today.
			setDate(data.getFloat(f) > 1000000000f ? DateTime.format(data.getLong(f), "Y-m-d", 0) : data.get(f));
		}
		return true;
	}

	@Override
	public boolean setField(TreeNode data) {
		if (data != null && !_node.get("field").isEmpty()) {
			data.set(_node.get("field"), _date);
		}
		return true;
	}
}
