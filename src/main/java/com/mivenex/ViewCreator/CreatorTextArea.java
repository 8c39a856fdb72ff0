package com.mivenex.ViewCreator;

import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

/**
 * Text field for longer text: the input wraps over several lines ("lines", default 3) from the
 * top.
 */
public class CreatorTextArea extends CreatorTextField {

	@Override
	protected View newValue(Context ctx) {
		EditText text = (EditText) super.newValue(ctx);
		text.setSingleLine(false);
		text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		text.setLines(_node.getInt("lines") > 0 ? _node.getInt("lines") : 3);
		text.setGravity(Gravity.TOP | Gravity.START);
		return text;
	}
}
