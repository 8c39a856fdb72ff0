package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

/**
 * Text label at the node's absolute box. It starts with "label" and then shows the "field" value
 * (through the formatter) between "label_prefix" and "field_subfix".
 */
public class CreatorAbsLabel extends IViewCreator {

	protected RelativeLayout.LayoutParams absParams() {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.leftMargin = (int) il;
		lp.topMargin = (int) it;
		lp.width = (int) iw;
		lp.height = (int) ih;
		return lp;
	}

	@Override
	public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate) {
		super.create(vidx, parent, node, rect, rate);
		_trans = parent.trans();
		_prect = new Rect(rect);
		_node = node;
		initSize();
		_gv = _text = new TextView(parent.getContext());
		_text.setSingleLine(true);
		styleAbsLabel(_text);
		changeLang(null);
		// Hidden only on an explicit "0".
		if (_node.get("visibile.default").equals("0")) {
			_text.setVisibility(View.GONE);
		}
		setActions(_text);
		parent.addView(_text, absParams());
		return 0;
	}

	/** The text shown for the incoming data; subclasses change the format. */
	protected String format(TreeNode data) {
		return Lang.get(_node, "label_prefix") + FormatterHelper.get(_node, data) + Lang.get(_node.get("field_subfix"));
	}

	@Override
	public boolean updateField(TreeNode data) {
		if (data == null || _node.get("field").isEmpty() || !data.has(_node.get("field"))) {
			return true;
		}
		_text.setText(format(data));
		return true;
	}

	@Override
	public void changeLang(TreeNode lang) {
		_text.setText(Lang.get(_node, "label"));
	}

	@Override
	public String getLabel() {
		return _text.getText().toString();
	}
}
