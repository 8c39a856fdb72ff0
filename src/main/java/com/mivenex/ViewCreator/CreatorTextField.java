package com.mivenex.ViewCreator;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.mivenex.Utils.TreeNode;

/**
 * List row with an input on the right: the field fills it, setField stores what was typed
 * ("input" "number" or "password" picks the keyboard).
 */
public class CreatorTextField extends CreatorListItem {

	@Override
	protected View newValue(Context ctx) {
		EditText text = new EditText(ctx);
		styleText(text);
		text.setSingleLine();
		String input = _node.get("input");
		if (input.equalsIgnoreCase("number")) {
			text.setInputType(InputType.TYPE_CLASS_NUMBER);
		} else if (input.equalsIgnoreCase("password")) {
			text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		return text;
	}

	@Override
	public boolean setField(TreeNode data) {
		if (data != null && !_node.get("field").isEmpty()) {
			data.set(_node.get("field"), ((EditText) _value).getText().toString());
		}
		return true;
	}
}
