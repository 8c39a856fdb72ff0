package com.mivenex.ViewCreator;

import android.graphics.Rect;

import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

/**
 * Label that wraps over several lines, at most "lines" when set.
 */
public class CreatorAbsMulLabel extends CreatorAbsLabel {

	@Override
	public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate) {
		int r = super.create(vidx, parent, node, rect, rate);
		_text.setSingleLine(false);
		if (_node.getInt("lines") > 0) {
			_text.setMaxLines(_node.getInt("lines"));
		}
		return r;
	}
}
