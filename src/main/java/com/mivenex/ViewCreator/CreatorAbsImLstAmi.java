package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.widget.RelativeLayout;

import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.LImageView;
import com.mivenex.View.MyRelativeLayout;

/**
 * Frame animation: the "images" children are shown in turn, "interval" ms each (default 100),
 * looping unless "oneshot" is "1". A run flag ("field", or "rflag" when no field is set) of "1"
 * plays it, any other value stops it on the first frame.
 */
public class CreatorAbsImLstAmi extends IViewCreator {

	LImageView _view;
	AnimationDrawable _anim;
	boolean _run = false;

	@Override
	public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate) {
		super.create(vidx, parent, node, rect, rate);
		_prect = new Rect(rect);
		_node = node;
		initSize();
		_gv = _view = new LImageView(parent.getContext());
		_anim = new AnimationDrawable();
		int interval = _node.getInt("interval") > 0 ? _node.getInt("interval") : 100;
		TreeNode images = _node.node("images");
		for (String key : images.enumerator(-1)) {
			Drawable d = ImageLoader.getDrawable(parent.getContext(), images.get(key));
			if (d != null) {
				_anim.addFrame(d, interval);
			}
		}
		_anim.setOneShot(_node.get("oneshot").equals("1"));
		_view.setImageDrawable(_anim);
		setActions(_view);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.leftMargin = (int) il;
		lp.topMargin = (int) it;
		lp.width = (int) iw;
		lp.height = (int) ih;
		parent.addView(_view, lp);
		return 0;
	}

	@Override
	public boolean updateField(TreeNode data) {
		if (data == null) {
			return false;
		}
		String fld = _node.get("field").isEmpty() ? "rflag" : _node.get("field");
		_run = data.get(fld).equals("1");
		viewDidAppear();
		return true;
	}

	@Override
	public void viewDidAppear() {
		if (_run) {
			_anim.start();
		} else {
			_anim.stop();
			_anim.selectDrawable(0);
		}
	}

	@Override
	public void viewDidDisappear() {
		_anim.stop();
	}
}
