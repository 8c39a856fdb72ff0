package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

/**
 * Form section: an optional "label" title line, then the section's own "items" laid out below it
 * in the same list (with the section's "lineheight", "linespace" and "rate"); the section takes
 * their whole height.
 */
public class CreatorTableSession extends IViewCreator {

	TextView _title;

	@Override
	public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate) {
		super.create(vidx, parent, node, rect, rate);
		_trans = parent.trans();
		_prect = new Rect(rect);
		_node = node;
		initSizeFlat();
		int top = rect.top;
		if (!_node.get("label").isEmpty()) {
			_gv = _text = _title = new TextView(parent.getContext());
			styleLabel(_title);
			changeLang(null);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(rect.width(), rect.height());
			lp.leftMargin = (int) (rect.left + rect.height() * 0.2f);
			lp.topMargin = rect.top;
			parent.addView(_title, lp);
			top += rect.height();
		}
		Rect body = new Rect(rect.left, top, rect.right, parent._ih);
		ViewHelper.create(_widget, _node, parent, body, _vidx);
		return body.bottom - rect.top;
	}

	@Override
	public void changeLang(TreeNode lang) {
		if (_title != null) {
			_title.setText(Lang.get(_node, "label"));
		}
	}
}
