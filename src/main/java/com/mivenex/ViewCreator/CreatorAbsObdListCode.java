package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

/**
 * Table of the field's rows (e.g. fault codes) in a scrolling column: one line per row, the
 * row's values side by side ("code  description"), or "key  value" for a plain row. A tap on a
 * line runs the node's action with the row's key appended to the transaction path.
 */
public class CreatorAbsObdListCode extends IViewCreator {

	LinearLayout _lines;

	@Override
	public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate) {
		super.create(vidx, parent, node, rect, rate);
		_trans = parent.trans();
		_prect = new Rect(rect);
		_node = node;
		initSize();
		CreatorListItem.fitRow(this);
		ScrollView scroll = new ScrollView(parent.getContext());
		_gv = scroll;
		_lines = new LinearLayout(parent.getContext());
		_lines.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(_lines);
		styleLayout(scroll);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.leftMargin = (int) il;
		lp.topMargin = (int) it;
		lp.width = (int) iw;
		lp.height = (int) ih;
		parent.addView(scroll, lp);
		return 0;
	}

	@Override
	public boolean updateField(TreeNode data) {
		if (data == null || _node.get("field").isEmpty() || !data.has(_node.get("field"))) {
			return true;
		}
		_lines.removeAllViews();
		TreeNode rows = data.node(_node.get("field"));
		for (final String key : rows.enumerator(-1)) {
			TreeNode row = rows.node(key);
			StringBuilder line = new StringBuilder();
			if (row.size() == 0) {
				line.append(key).append("  ").append(row.get(""));
			} else {
				for (String col : row.enumerator(-1)) {
					line.append(line.length() > 0 ? "  " : "").append(row.get(col));
				}
			}
			TextView text = new TextView(_lines.getContext());
			styleLabel(text);
			text.setText(line);
			if (_node.has("action")) {
				text.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CmdHelper.viewAction(_vidx, _widget, _node, null, _trans + "." + key);
					}
				});
			}
			_lines.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (_prect.height() * 0.8f)));
		}
		return true;
	}
}
