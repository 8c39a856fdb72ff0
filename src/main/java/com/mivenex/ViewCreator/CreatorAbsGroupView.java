package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

/**
 * Panel at the node's box holding its own "items", laid out in the panel's logical size
 * ("logic_width"/"logic_height", else the box size). The children join this view set, so fields
 * and triggers reach them as usual.
 */
public class CreatorAbsGroupView extends IViewCreator {

	RelativeLayout.LayoutParams _lp;

	@Override
	public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate) {
		super.create(vidx, parent, node, rect, rate);
		_trans = parent.trans();
		_prect = new Rect(rect);
		_node = node;
		initSize();
		_gv = _layout = new MyRelativeLayout(parent.getContext());
		_layout._trans = _trans;
		_layout._title_height = parent._title_height;
		_layout._ctrl = parent._ctrl;
		_layout._iw = (int) iw;
		_layout._ih = (int) ih;
		_layout._vw = (int) (_node.getInt("logic_width") > 0 ? _node.getInt("logic_width") : w);
		_layout._vh = (int) (_node.getInt("logic_height") > 0 ? _node.getInt("logic_height") : h);
		styleLayout(_layout);
		setActions(_layout);
		if (_node.get("visibile.default").equals("0")) {
			_layout.setVisibility(View.GONE);
		}
		_lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		_lp.leftMargin = (int) il;
		_lp.topMargin = (int) it;
		_lp.width = (int) iw;
		_lp.height = (int) ih;
		parent.addView(_layout, _lp);
		ViewHelper.create(_widget, _node, _layout, new Rect(0, 0, (int) iw, (int) ih), _vidx);
		return (int) ih;
	}

	@Override
	public View getView() {
		return _layout;
	}
}
