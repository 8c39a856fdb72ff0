package com.mivenex.ViewCreator;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;

/**
 * On/off button: the field's "1" shows it on with "label_on", anything else off with "label_off".
 * A tap flips it, writes "1"/"0" to the binding (setField writes the same) and runs "actionon" or
 * "actionoff", or the node's action when that one is not set.
 */
public class CreatorAbsSwBtn extends CreatorAbsRadio {

	@Override
	protected CompoundButton newButton(Context ctx) {
		ToggleButton b = new ToggleButton(ctx);
		b.setTextOn(Lang.get(_node, "label_on"));
		b.setTextOff(Lang.get(_node, "label_off"));
		return b;
	}

	@Override
	public void changeLang(TreeNode lang) {
		ToggleButton b = (ToggleButton) _button;
		b.setTextOn(Lang.get(_node, "label_on"));
		b.setTextOff(Lang.get(_node, "label_off"));
		_button.setChecked(_button.isChecked());
	}

	@Override
	protected void onUser(boolean checked) {
		if (ViewHelper.hasBind(_node)) {
			ViewHelper.setBind(_vidx, _node, checked ? "1" : "0");
		}
		String act = _node.get(checked ? "actionon" : "actionoff");
		if (!act.isEmpty()) {
			CmdHelper.ctrlAction(_widget, act, _vidx, _trans);
		} else {
			CmdHelper.viewAction(_vidx, _widget, _node, null, _trans + _node.get("trans_subfix"));
		}
	}

	@Override
	public boolean setField(TreeNode data) {
		if (data != null && !_node.get("field").isEmpty()) {
			data.set(_node.get("field"), _button.isChecked() ? "1" : "0");
		}
		return true;
	}
}
