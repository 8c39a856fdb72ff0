package com.mivenex.View;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;

/**
 * Size and control holder of a linear container (CreatorAbsLinearView). It is a MyRelativeLayout,
 * so ViewHelper's creators take it as their parent; the views they add go into _layout, the
 * LinearLayout that is really shown, once it is set. Visibility, background, alpha, layout params
 * and animation go to _layout as well.
 */
public class MyLinearLayout extends MyRelativeLayout {

	public LinearLayout _layout;		// 显示的线性布局

	public MyLinearLayout(Context context) {
		super(context);
	}

	@Override
	public void addView(View child, ViewGroup.LayoutParams params) {
		if (_layout != null)
			_layout.addView(child, params);
		else
			super.addView(child, params);
	}

	@Override
	public void addView(View child) {
		if (_layout != null)
			_layout.addView(child);
		else
			super.addView(child);
	}

	@Override
	public void setVisibility(int visibility) {
		if (_layout != null)
			_layout.setVisibility(visibility);
		else
			super.setVisibility(visibility);
	}

	@Override
	public int getVisibility() {
		return _layout != null ? _layout.getVisibility() : super.getVisibility();
	}

	@Override
	public void setBackground(Drawable background) {
		if (_layout != null)
			_layout.setBackground(background);
		else
			super.setBackground(background);
	}

	@Override
	public void setBackgroundColor(int color) {
		if (_layout != null)
			_layout.setBackgroundColor(color);
		else
			super.setBackgroundColor(color);
	}

	@Override
	public void setAlpha(float alpha) {
		if (_layout != null)
			_layout.setAlpha(alpha);
		else
			super.setAlpha(alpha);
	}

	@Override
	public ViewGroup.LayoutParams getLayoutParams() {
		return _layout != null ? _layout.getLayoutParams() : super.getLayoutParams();
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		if (_layout != null)
			_layout.setLayoutParams(params);
		else
			super.setLayoutParams(params);
	}

	@Override
	public void setAnimation(Animation animation) {
		if (_layout != null)
			_layout.setAnimation(animation);
		else
			super.setAnimation(animation);
	}
}
