package com.mivenex.ViewCreator;

import android.graphics.Rect;

import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

/**
 * The image as a list row: with no box configured it fills the row and takes the row's height.
 */
public class CreatorImage extends CreatorAbsImg {

	@Override
	public void initSize() {
		super.initSize();
		CreatorListItem.fitRow(this);
	}

	@Override
	public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate) {
		super.create(vidx, parent, node, rect, rate);
		return rect.height();
	}
}
