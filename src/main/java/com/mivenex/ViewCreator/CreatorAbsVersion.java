package com.mivenex.ViewCreator;

import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;

/**
 * Label that shows the app version after "label", e.g. "Version V1.2.3".
 */
public class CreatorAbsVersion extends CreatorAbsLabel {

	@Override
	public void changeLang(TreeNode lang) {
		_text.setText(Lang.get(_node, "label") + "V" + Distribute.getAppVersion());
	}

	@Override
	public boolean updateField(TreeNode data) {
		return true;
	}
}
