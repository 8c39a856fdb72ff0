package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

/**
 * Group panel that folds to "fold" logical units high (scaled like "height") and opens to its
 * full height on each tap; "stretch" of "1" starts it open. The tap also runs the node's action.
 */
public class CreatorAbsStretchView extends CreatorAbsGroupView {

	boolean _open;
	int _full;

	@Override
	public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate) {
		int r = super.create(vidx, parent, node, rect, rate);
		_full = _lp.height;
		_open = _node.get("stretch").equals("1");
		_layout.setClipChildren(true);
		apply();
		_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_open = !_open;
				apply();
				if (_node.has("action")) {
					CmdHelper.viewAction(_vidx, _widget, _node, null, _trans);
				}
			}
		});
		return r;
	}

	void apply() {
		_lp.height = _open ? _full : (int) (_parent._sy * _node.getFloat("fold"));
		_layout.setLayoutParams(_lp);
	}
}
