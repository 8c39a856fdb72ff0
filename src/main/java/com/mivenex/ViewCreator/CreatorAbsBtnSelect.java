package com.mivenex.ViewCreator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.mivenex.Utils.DensityUtil;

/**
 * The one-of-many choice drawn as a row of buttons: no radio mark, the chosen button filled with
 * "style.select.color" (default blue), the others with "style.normal.color" (default light grey).
 */
public class CreatorAbsBtnSelect extends CreatorAbsRadioGroup {

	@Override
	protected CompoundButton newOption(Context ctx) {
		RadioButton b = new RadioButton(ctx);
		b.setButtonDrawable(null);
		b.setGravity(Gravity.CENTER);
		StateListDrawable bg = new StateListDrawable();
		bg.addState(new int[]{android.R.attr.state_checked}, new ColorDrawable(color("style.select.color", 0xFF2196F3)));
		bg.addState(new int[]{}, new ColorDrawable(color("style.normal.color", Color.LTGRAY)));
		b.setBackground(bg);
		return b;
	}

	int color(String key, int def) {
		return _node.get(key).isEmpty() ? def : DensityUtil.getArgb(_node.get(key));
	}

	/** A row of buttons unless "horizontal" is "0". */
	@Override
	protected boolean row() {
		return !_node.get("horizontal").equals("0");
	}
}
