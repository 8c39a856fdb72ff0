package com.mivenex.ViewCreator;

import android.widget.TextView;

import com.mivenex.Utils.TreeNode;

/**
 * List row whose value is a date: a tap opens the date picker; the picked date ("format", default
 * yyyy-MM-dd) is shown, written to the binding, kept for setField and runs the node's action.
 */
public class CreatorPickerDate extends CreatorListItem {

	String _date = "";

	@Override
	protected boolean clickable() {
		return true;
	}

	@Override
	protected void onRowClick() {
		CreatorAbsDate.pickDate(_row.getContext(), _node.get("format"), _date, new CreatorAbsDate.OnDate() {
			@Override
			public void onDate(String date) {
				picked(date);
			}
		});
	}

	void picked(String date) {
		show(date);
		if (ViewHelper.hasBind(_node)) {
			ViewHelper.setBind(_vidx, _node, date);
		}
		if (_node.has("action")) {
			super.onRowClick();
		}
	}

	@Override
	protected void show(String value) {
		_date = value;
		((TextView) _value).setText(value);
	}

	@Override
	public boolean setField(TreeNode data) {
		if (data != null && !_node.get("field").isEmpty()) {
			data.set(_node.get("field"), _date);
		}
		return true;
	}
}
