package com.mivenex.ViewCreator;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.TreeNode;

/**
 * List row with a check box on the right: checked while the field is "1". A user change writes
 * "1"/"0" to the binding and runs "actionon"/"actionoff", or the node's action when that one is
 * not set.
 */
public class CreatorListCheck extends CreatorListItem {

	boolean _user = false;

	protected CompoundButton newButton(Context ctx) {
		CheckBox box = new CheckBox(ctx);
		box.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
		return box;
	}

	@Override
	protected View newValue(Context ctx) {
		CompoundButton b = newButton(ctx);
		if (_node.get("enable").equals("0")) {
			b.setEnabled(false);
		}
		b.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton v, boolean checked) {
				if (_user) {
					onUser(checked);
				}
			}
		});
		_user = true;
		return b;
	}

	void onUser(boolean checked) {
		if (ViewHelper.hasBind(_node)) {
			ViewHelper.setBind(_vidx, _node, checked ? "1" : "0");
		}
		String act = _node.get(checked ? "actionon" : "actionoff");
		if (!act.isEmpty()) {
			CmdHelper.ctrlAction(_widget, act, _vidx, _trans);
		} else if (_node.has("action")) {
			onRowClick();
		}
	}

	@Override
	protected void show(String value) {
		_user = false;
		((CompoundButton) _value).setChecked(value.equals("1"));
		_user = true;
	}

	@Override
	public boolean setField(TreeNode data) {
		if (data != null && !_node.get("field").isEmpty()) {
			data.set(_node.get("field"), ((CompoundButton) _value).isChecked() ? "1" : "0");
		}
		return true;
	}
}
