package com.mivenex.ViewCreator;

import android.content.Context;
import android.widget.CompoundButton;

import com.kyleduo.switchbutton.SwitchButton;
import com.mivenex.jbs.R;

/**
 * The check row with a switch instead of a check box.
 */
public class CreatorListSwitch extends CreatorListCheck {

	@Override
	protected CompoundButton newButton(Context ctx) {
		SwitchButton sw = new SwitchButton(ctx);
		sw.setThumbDrawableRes(R.drawable.ios_thumb_selector);
		sw.setBackDrawableRes(R.drawable.ios_back_drawable);
		return sw;
	}
}
