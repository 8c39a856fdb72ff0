package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

/**
 * Empty row: takes its height in the list and shows only its background, if any.
 */
public class CreatorSpace extends IViewCreator {

	@Override
	public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate) {
		super.create(vidx, parent, node, rect, rate);
		_prect = new Rect(rect);
		_node = node;
		_gv = new View(parent.getContext());
		styleLayout(_gv);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(rect.width(), rect.height());
		lp.leftMargin = rect.left;
		lp.topMargin = rect.top;
		parent.addView(_gv, lp);
		return rect.height();
	}
}
