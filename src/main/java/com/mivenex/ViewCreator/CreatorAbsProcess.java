/*
 * Progress bar whose range is shifted to run from 0 to max minus min. setValue subtracts min
 * again, and updateField feeds it the field's numeric value.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

/**
 * Horizontal progress bar at the node's box; the field value (between "min" and "max", default
 * 0..100) sets the progress.
 */
public class CreatorAbsProcess extends IViewCreator {

	ProgressBar _bar;
	int _min;

	@Override
	public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate) {
		super.create(vidx, parent, node, rect, rate);
		_trans = parent.trans();
		_prect = new Rect(rect);
		_node = node;
		initSize();
		_gv = _bar = new ProgressBar(parent.getContext(), null, android.R.attr.progressBarStyleHorizontal);
		_min = _node.getInt("min");
		// With min 20 and max 120, the bar's max is 100.
		_bar.setMax((_node.has("max") ? _node.getInt("max") : 100) - _min);
		styleLayout(_bar);
		setActions(_bar);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.leftMargin = (int) il;
		lp.topMargin = (int) it;
		lp.width = (int) iw;
		lp.height = (int) ih;
		parent.addView(_bar, lp);
		return 0;
	}

	public void setValue(int v) {
		// Value 70 with min 20 sets progress 50; ProgressBar clamps values outside 0..max.
		_bar.setProgress(v - _min);
	}

	@Override
	public boolean updateField(TreeNode data) {
		if (data == null || _node.get("field").isEmpty() || !data.has(_node.get("field"))) {
			return true;
		}
		try {
			// The value is truncated, so "42.9" gives 42; text that is not a number leaves the bar
			// unchanged.
			setValue((int) Float.parseFloat(FormatterHelper.get(_node, data)));
		} catch (NumberFormatException e) {
		}
		return true;
	}
}
