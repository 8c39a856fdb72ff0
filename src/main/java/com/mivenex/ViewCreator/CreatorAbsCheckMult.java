/*
 * Multi-select on the radio group base: options are check boxes, and the checked set travels as
 * one joined string. Each user change pushes that string to the binding and fires the node's
 * action.
 */
package com.mivenex.ViewCreator;

import android.content.Context;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.mivenex.Cmd.CmdHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Any number of the "options" as check boxes; the field holds the checked values joined by
 * "split" (default ",").
 */
public class CreatorAbsCheckMult extends CreatorAbsRadioGroup {

	String split() {
		return _node.get("split").isEmpty() ? "," : _node.get("split");
	}

	@Override
	protected CompoundButton newOption(Context ctx) {
		return new CheckBox(ctx);
	}

	@Override
	protected String getValue() {
		List<String> on = new ArrayList<>();
		for (int i = 0; i < _buttons.size(); i++) {
			if (_buttons.get(i).isChecked()) {
				on.add(_values.get(i));
			}
		}
		// Values are joined in option order. For example, options a,b,c with a and c checked give
		// "a,c", and nothing checked gives an empty string.
		return TextUtils.join(split(), on);
	}

	@Override
	protected void setValue(String v) {
		// Pattern.quote makes the separator literal, so a split of "|" or "." is not read as a
		// regex.
		List<String> on = Arrays.asList(v.split(java.util.regex.Pattern.quote(split())));
		// The previous flag is restored rather than set to true, so a call made while it is
		// already false leaves it false.
		boolean was = _user;
		_user = false;
		for (int i = 0; i < _buttons.size(); i++) {
			_buttons.get(i).setChecked(on.contains(_values.get(i)));
		}
		_user = was;
	}

	@Override
	protected void onUser(CompoundButton b, boolean checked) {
		if (ViewHelper.hasBind(_node)) {
			ViewHelper.setBind(_vidx, _node, getValue());
		}
		CmdHelper.viewAction(_vidx, _widget, _node, null, _trans + _node.get("trans_subfix"));
	}
}
