package com.mivenex.ViewCreator;

import android.view.View;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.TreeNode;

/**
 * Image that, once its field shows it, hides itself again after "timeout" seconds (default 3) and
 * then fires the node's action.
 */
public class CreatorAbsImgTimeout extends CreatorAbsImg {

	final Runnable _hide = new Runnable() {
		@Override
		public void run() {
			_pending = false;
			_view.setVisibility(View.GONE);
			if (_node.has("action")) {
				CmdHelper.viewAction(_vidx, _widget, _node, null, _trans);
			}
		}
	};
	boolean _pending = false;

	@Override
	public boolean updateField(TreeNode data) {
		boolean shown = _view.getVisibility() == View.VISIBLE;
		boolean r = super.updateField(data);
		if (!shown && _view.getVisibility() == View.VISIBLE) {
			int secs = _node.getInt("timeout") > 0 ? _node.getInt("timeout") : 3;
			_view.removeCallbacks(_hide);
			_view.postDelayed(_hide, secs * 1000L);
			_pending = true;
		}
		return r;
	}

	@Override
	public void viewDidAppear() {
		super.viewDidAppear();
		// a hide dropped at disappear starts again
		if (_pending) {
			_view.removeCallbacks(_hide);
			_view.postDelayed(_hide, (_node.getInt("timeout") > 0 ? _node.getInt("timeout") : 3) * 1000L);
		}
	}

	@Override
	public void viewDidDisappear() {
		super.viewDidDisappear();
		_view.removeCallbacks(_hide);
	}
}
