package com.mivenex.ViewCreator;

import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import com.mivenex.Utils.TreeNode;

/**
 * Date row for a period: a tap picks the start date ("field") and then the end date ("field1"),
 * shown as "start ~ end"; an end before the start is taken as the start.
 */
public class CreatorListDateRange extends CreatorPickerDate {

	String _end = "";

	@Override
	protected void onRowClick() {
		final String format = _node.get("format");
		CreatorAbsDate.pickDate(_row.getContext(), format, _date, new CreatorAbsDate.OnDate() {
			@Override
			public void onDate(final String start) {
				CreatorAbsDate.pickDate(_row.getContext(), format, _end.isEmpty() ? start : _end, new CreatorAbsDate.OnDate() {
					@Override
					public void onDate(String end) {
						// Dates are compared by their parsed value in the node's format.
						_end = compareDates(format, end, start) < 0 ? start : end;
						picked(start);
					}
				});
			}
		});
	}

	private static int compareDates(String format, String a, String b) {
		try {
			SimpleDateFormat f = new SimpleDateFormat(format, Locale.US);
			return f.parse(a).compareTo(f.parse(b));
		} catch (Exception e) {
			return a.compareTo(b);
		}
	}

	@Override
	protected void show(String value) {
		_date = value;
		((TextView) _value).setText(_date.isEmpty() && _end.isEmpty() ? "" : _date + " ~ " + _end);
	}

	@Override
	public boolean updateField(TreeNode data) {
		if (data != null && !_node.get("field1").isEmpty() && data.has(_node.get("field1"))) {
			_end = data.get(_node.get("field1"));
			show(_date);
		}
		return super.updateField(data);
	}

	@Override
	public boolean setField(TreeNode data) {
		super.setField(data);
		if (data != null && !_node.get("field1").isEmpty()) {
			data.set(_node.get("field1"), _end);
		}
		return true;
	}
}
