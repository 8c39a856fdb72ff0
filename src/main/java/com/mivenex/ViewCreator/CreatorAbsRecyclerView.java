package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.widget.RelativeLayout;

import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;
import com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView;

/**
 * A bare pull-to-refresh list in its box: the screen that looks it up ("listview") gives it its
 * own adapter and refresh callbacks.
 */
public class CreatorAbsRecyclerView extends IViewCreator {

	@Override
	public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate) {
		super.create(vidx, parent, node, rect, rate);
		_node = node;
		_prect = new Rect(rect);
		initSize();
		_gv = new PullLoadMoreRecyclerView(parent.getContext());
		styleLayout(_gv);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) iw, (int) ih);
		lp.leftMargin = (int) il;
		lp.topMargin = (int) it;
		parent.addView(_gv, lp);
		return 0;
	}
}
