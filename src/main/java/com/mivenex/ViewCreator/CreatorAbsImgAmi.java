/*
 * Places one image view in a parent layout from a configuration node and runs a looping animation
 * on it. create reads the position, starting visibility, image, alpha, click handlers and
 * animation from the node, then adds the view. updateField uses incoming data to decide whether
 * the view is shown and whether the animation runs. The _norun flag carries the run decision to
 * viewDidAppear, which restarts the animation when the screen returns; viewDidDisappear stops it.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Data.DataHelper;
import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.LImageView;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.jbs.R;

import java.util.ArrayList;

public class CreatorAbsImgAmi extends IViewCreator {
	LImageView _view;
	String _simg, _sbg;
	String _fld;
	int _input;
	Animation hyperspaceJumpAnimation;;
	ArrayList<String> _imglst = new ArrayList<String>();
	TreeNode _act;
	/**
	 * Set by updateField when the run lookup is not true, so viewDidAppear does not restart the
	 * animation on a view that is visible but stopped.
	 */
	boolean _norun;

	@Override
	public void onResize() {
		initSize();
		RelativeLayout.LayoutParams rm = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		rm.leftMargin = (int) il;
		rm.topMargin = (int) it;
		rm.width = (int) (iw);
		rm.height = (int) (ih);

		_view.setLayoutParams(rm);
	}

	@Override
	public int create(int idx, MyRelativeLayout parent, TreeNode node, Rect prt, float nfs) {
		super.create(idx, parent, node, prt, nfs);
		_view = new LImageView(parent.getContext());

		_prect = new Rect(prt);
		_node = node;
		_parent = parent;

		initSize();
		_vidx = idx;
		_act = _node.node("actions");
		_delay = _node.getInt("delay");
		RelativeLayout.LayoutParams rm = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		rm.leftMargin = (int) il;
		rm.topMargin = (int) it;
		rm.width = (int) (iw);
		rm.height = (int) (ih);

		_simg = node.get("visibile.default");
		if (!_simg.equals("1")) {
			_view.setVisibility(View.GONE);
		}

		// Data key that controls visibility; an empty visibile.field falls back to field, and when
		// both are empty updateField always hides the view.
		_hidden_field = node.get("visibile.field");

		if (_hidden_field.isEmpty()) {
			_hidden_field = node.get("field");
		}

		_simg = node.get("image");
		if (_simg.isEmpty()) {
			_view.setImage(node.get("image.animation"));
		} else {
			_view.setImage(_simg);
		}
		if (_node.has("style.alpha")) {
			_view.setAlpha(_node.getFloat("style.alpha"));
		}
		// Applied after style.alpha, so an alpha of at least 0.1 overrides it; smaller values
		// leave style.alpha in effect.
		if (_node.getFloat("alpha") >= 0.1) {
			_view.setAlpha(_node.getFloat("alpha"));
		}
		if (_node.get("longclick").equals("1") || _node.getInt("tkeep") > 2) {
			_view.setLongClickable(true);
			_view.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View p) {
					CmdHelper.viewAction(

							_vidx,
							_widget, _node, null, _trans);
					return false;
				}
			});
		}
		if (_node.get("click").equals("1") || _node.get("clickable").equals("1")) {
			_view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View p) {
					// Clicks pass the transition with trans_subfix appended, while long clicks
					// pass _trans unchanged.
					String strans = _trans + _node.get("trans_subfix");

					CmdHelper.viewAction(

							_vidx,
							_widget, _node, null, strans);
				}
			});
		}

		// An ro of -1 builds a rotation from 360 to 0 degrees about the view centre, one turn
		// every 2 seconds, repeating forever; any other value loads the loading_animation
		// resource.
		if (_node.get("ro").equals("-1")) {
			hyperspaceJumpAnimation = new RotateAnimation(360, 0, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);

			hyperspaceJumpAnimation.setInterpolator(new LinearInterpolator());
			hyperspaceJumpAnimation.setDuration(2 * 1000);
			hyperspaceJumpAnimation.setRepeatCount(Animation.INFINITE);
			hyperspaceJumpAnimation.setStartOffset(0);
		} else {
			hyperspaceJumpAnimation = AnimationUtils.loadAnimation(ConfigActivity.topActivity(), R.anim.loading_animation);
		}
		parent.addView(_view, rm);

		if (node.get("hasspace").equals("1")) {
			return (int) ih;
		}

		return 0;
	}

	@Override
	public boolean setField(TreeNode odt) {

		return true;
	}

	@Override
	public boolean updateField(TreeNode dt) {

		TreeNode n1 = _node.node("visibile");

		_node.get("field");
		String f;
		if (!_hidden_field.isEmpty()) {

			// The data value picks a key in the visibile node; an empty value becomes "default",
			// and a key with no entry falls back to visibile.default. For example, with visibile
			// {on:"1", default:"0"}, "on" shows the view and "off" hides it.
			String v = DataHelper.getval(_node, dt, _hidden_field);

			if (v.isEmpty()) {
				v = "default";
			}

			String bss = n1.get(v);
			if (bss.isEmpty()) {
				bss = n1.get("default");
			}

			// Anything but "1" or "true" hides the view, stops its animation and returns before
			// the run node is consulted.
			if (!bss.equals("1") && !bss.equals("true")) {
				_simg = bss;

				if (_view.getVisibility() == View.VISIBLE) {
					_view.setVisibility(View.GONE);
					_view.clearAnimation();
				}
				_simg = "";
				return true;
			}

			n1 = _node.node("run");
			f = FormatterHelper.get(_node, dt);
			if (f.isEmpty()) {
				f = "default";
			}

			bss = n1.get(f);
			if (bss.isEmpty()) {
				bss = n1.get("default");
			}

			if (bss.equals("1") || bss.equals("true")) {
				_simg = bss;
				_norun = false;
				// The animation starts only when the view goes from GONE to VISIBLE; an already
				// visible view keeps its current animation state.
				if (_view.getVisibility() == View.GONE) {
					_view.setVisibility(View.VISIBLE);
					_view.clearAnimation();
					_view.startAnimation(hyperspaceJumpAnimation);
					_simg = bss;
				}
			} else {
				// A false run still shows the view, but it stops the animation and marks the view
				// as not running.
				if (_view.getVisibility() == View.GONE) {
					_view.setVisibility(View.VISIBLE);
				}
				_view.clearAnimation();
				_simg = "";
				_norun = true;
			}

		} else {
			if (_view.getVisibility() == View.VISIBLE) {
				_view.setVisibility(View.GONE);
				_view.clearAnimation();
			}
		}
		return true;
	}

	@Override
	public String getLabel() {
		return null;
	}

	@Override
	public boolean verify() {

		return false;
	}

	@Override
	public void viewDidDisappear() {
		_view.clearAnimation();
	}

	@Override
	public void viewDidAppear() {

		if (_view.getVisibility() == View.VISIBLE && !_norun) {

			_view.clearAnimation();
			_view.startAnimation(hyperspaceJumpAnimation);
		}
	}
}
