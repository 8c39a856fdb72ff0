package com.mivenex.ViewCreator;

import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.TreeNode;

/**
 * Image turned by the field's value in degrees (e.g. a heading) plus "offset", about its centre;
 * a value that is not a number leaves the angle as it is.
 */
public class CreatorAbsImgRotate extends CreatorAbsImg {

	@Override
	public boolean updateField(TreeNode data) {
		boolean r = super.updateField(data);
		if (data != null && !_node.get("field").isEmpty() && data.has(_node.get("field"))) {
			try {
				_view.setRotation(Float.parseFloat(FormatterHelper.get(_node, data)) + _node.getFloat("offset"));
			} catch (NumberFormatException e) {
			}
		}
		return r;
	}
}
