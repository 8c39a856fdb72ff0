package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;

import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

/**
 * Address input: a text field whose text wraps, and whose arrow runs the node's action (which
 * looks the address up); the answer comes back through updateField.
 */
public class CreatorTextAddress extends CreatorTextField {

	@Override
	public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate) {
		int r = super.create(vidx, parent, node, rect, rate);
		((android.widget.TextView) _value).setSingleLine(false);
		((android.widget.TextView) _value).setMaxLines(2);
		if (_arrow != null && _node.has("action")) {
			_arrow.setClickable(true);
			_arrow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onRowClick();
				}
			});
		}
		return r;
	}
}
