package com.mivenex.ViewCreator;

import android.view.View;

import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.TreeNode;

/**
 * Tip label: shown with the field's text while that text is not empty, hidden otherwise. An update
 * without the field leaves it as it is.
 */
public class CreatorAbsLabTips extends CreatorAbsLabel {

	@Override
	public boolean updateField(TreeNode data) {
		if (data == null || _node.get("field").isEmpty() || !data.has(_node.get("field"))) {
			return true;
		}
		if (FormatterHelper.get(_node, data).isEmpty()) {
			_text.setVisibility(View.GONE);
		} else {
			_text.setText(format(data));
			_text.setVisibility(View.VISIBLE);
		}
		return true;
	}
}
