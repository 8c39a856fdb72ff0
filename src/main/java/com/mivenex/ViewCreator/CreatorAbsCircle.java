package com.mivenex.ViewCreator;

import android.graphics.Rect;

import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

/**
 * Full ring gauge: the dashboard with a closed circle starting at the top (start -90, sweep 360
 * unless configured). With "clickable" it is also a round menu button.
 */
public class CreatorAbsCircle extends CreatorAbsDashboard {

	@Override
	public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate) {
		_start = -90;
		_sweep = 360;
		return super.create(vidx, parent, node, rect, rate);
	}
}
