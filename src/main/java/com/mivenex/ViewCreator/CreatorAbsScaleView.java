package com.mivenex.ViewCreator;

import android.graphics.Rect;

import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

/**
 * Group panel that grows to "scale" (default 1.1) while pressed and springs back on release.
 */
public class CreatorAbsScaleView extends CreatorAbsGroupView {

	@Override
	public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate) {
		int r = super.create(vidx, parent, node, rect, rate);
		final float scale = _node.has("scale") ? _node.getFloat("scale") : 1.1f;
		_layout.setOnTouchListener(new android.view.View.OnTouchListener() {
			@Override
			public boolean onTouch(android.view.View v, android.view.MotionEvent event) {
				int a = event.getActionMasked();
				if (a == android.view.MotionEvent.ACTION_DOWN) {
					v.animate().scaleX(scale).scaleY(scale).setDuration(100).start();
				} else if (a == android.view.MotionEvent.ACTION_UP || a == android.view.MotionEvent.ACTION_CANCEL) {
					v.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
				}
				// Unconsumed, so the panel's click still runs.
				return false;
			}
		});
		return r;
	}
}
