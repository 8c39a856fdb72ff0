package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.text.InputType;

import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

/**
 * The hint text input as a list row (with no box configured it fills the row); the "texthintpwd"
 * type is always a password input.
 */
public class CreatorTextHint extends CreatorAbsTextHint {

	@Override
	public void initSize() {
		super.initSize();
		CreatorListItem.fitRow(this);
	}

	@Override
	public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float divide) {
		int r = super.create(vidx, parent, node, rect, divide);
		if (node.get("type").equals("texthintpwd")) {
			_input = InputType.TYPE_TEXT_VARIATION_PASSWORD;
			_text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		return r;
	}
}
