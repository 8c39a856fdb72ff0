/*
 * Builds an image button from a configuration node, showing a normal or a selected background
 * while pressed and firing configured actions on click, long click or repeated taps. When continue
 * is set, each finished touch counts a tap, runs that action at once and schedules a check on the
 * main-thread handler _h. Once 700 ms pass with no new tap, _h runs the view action, resets the
 * count and clears lock_field. Without continue, clicks go through onClick with a 900 ms debounce.
 * updateField sets visibility from data but skips its work while taps are pending, just after an
 * action, or inside an airlock window.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.View.LImageButton;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsImgBtn extends IViewCreator {
	LImageButton _view;
	String _imgNor, _imgSel;
	long _lsact = 0;

	/**
	 * Receives touches and clicks: the button itself, or a separate plain View sized by
	 * event_bound.
	 */
	View _clickview;

	/**
	 * _count holds continue taps that _h has not yet handled, and _clkt holds the time of the
	 * latest one.
	 */
	int _count = 0;
	long _clkt = 0;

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
		_vidx = idx;
		_view = new LImageButton(parent.getContext());

		_gv = _view;

		_prect = new Rect(prt);
		_node = node;
		_parent = parent;
		initSize();

		RelativeLayout.LayoutParams rm = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		rm.leftMargin = (int) il;
		rm.topMargin = (int) it;
		rm.width = (int) (iw);
		rm.height = (int) (ih);

		_imgNor = _node.get("status.normal");
		_imgSel = _node.get("status.selected");
		float al = _node.getFloat("status.alpha");
		String simg = node.get("visibile.default");
		if (!simg.equals("1")) {
			_view.setVisibility(View.GONE);
		}
		_view.setBackground(ImageLoader.getDrawable(_view.getContext(), _imgNor));

		RelativeLayout.LayoutParams cm = null;
		// A normal image whose name starts with '@' is set as the button image and gets no touch
		// feedback or tap counting; any other name, including an empty one, gets the touch
		// listener.
		if (_imgNor.isEmpty() || _imgNor.charAt(0) != '@') {
			_clickview = _view;
			if (_node.has("event_bound")) {
				_clickview = new View(parent.getContext());
				cm = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);

				// The event_bound values are scaled by parent._sx and offset from the button's own
				// position; for example, left 10 at _sx 2 with il 100 gives a margin of 120.
				cm.leftMargin = (int) (il + _node.getFloat("event_bound.left") * parent._sx);
				cm.topMargin = (int) (it + _node.getFloat("event_bound.top") * parent._sx);
				cm.width = (int) (_node.getFloat("event_bound.width") * parent._sx);
				cm.height = (int) (_node.getFloat("event_bound.height") * parent._sx);
			}

			_clickview.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View p, MotionEvent n) {
					// A long click sets _cancelclick, so the next touch event is swallowed once.
					// That skips the tap counting and shows the normal image again.
					if (_cancelclick) {
						_cancelclick = false;
						_view.setBackground(ImageLoader.getDrawable(_view.getContext(), _imgNor));
						return true;
					}

					// ACTION_MOVE keeps the selected image while the finger moves, but only the
					// first three actions play the audio, so a move does not replay it.
					if (n.getAction() == MotionEvent.ACTION_DOWN || n.getAction() == MotionEvent.ACTION_BUTTON_PRESS
							|| n.getAction() == MotionEvent.ACTION_HOVER_ENTER
							|| n.getAction() == MotionEvent.ACTION_MOVE) {

						if (!_imgSel.isEmpty()) {
							_view.setBackground(ImageLoader.getDrawable(_view.getContext(), _imgSel));
						}

						if (n.getAction() == MotionEvent.ACTION_DOWN || n.getAction() == MotionEvent.ACTION_BUTTON_PRESS
								|| n.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
							if (!_node.get("audio").isEmpty()) {
								MediaUtil.onMP(_node.get("audio"), _parent.getContext(), 0);
							}
						}
					} else {
						if (!_node.get("continue").isEmpty()) {
							if (_node.has("lock_field")) {
								UtilsApp.gsAppCfg().set("lock_field", _node.get("lock_field"));
							}

							_clkt = System.currentTimeMillis();
							_count++;

							_h.sendEmptyMessageDelayed(0, 750);

							CmdHelper.callAction(

									_node.get("continue"), _vidx, _trans);
						}

						_view.setBackground(ImageLoader.getDrawable(_view.getContext(), _imgNor));
					}
					// Returning false lets the view still detect clicks and long clicks itself.
					return false;
				}
			});
		} else {
			_view.setImage(_imgNor);
			_clickview = _view;
		}
		_clickview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View p) {
				long ts = System.currentTimeMillis();

				// With continue set, clicks are ignored here because the touch listener and _h
				// handle taps. Otherwise, a click within 900 ms of the last action is dropped
				// unless skipdelay is 1.
				if (_node.get("continue").isEmpty()) {
					if (ts - _lsact < 900 && !_node.get("skipdelay").equals("1")) {
						return;
					}
					_lsact = ts;
				} else {
					return;
				}

				if (_node.has("action")) {
					if (_node.get("airlock").equals("1")) {
						_tair = System.currentTimeMillis();
					}

					CmdHelper.viewAction(

							_vidx,
							_widget, _node, null, _trans);

				}
			}
		});

		if (_node.has("longclick")) {
			_clickview.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View p) {
					_cancelclick = true;
					if (_node.has("longclick")) {

						CmdHelper.viewAction(

								_vidx,
								_widget, _node.node("longclick"), null, _trans);
					}
					return false;
				}
			});
		}

		// Applied only above 0.0001, so a zero status.alpha keeps the view's default opacity.
		if (al > 0.0001) {
			_view.setAlpha(al);
		}
		parent.addView(_view, rm);
		// The hit area is added after the button, so it sits above it.
		if (cm != null) {
			parent.addView(_clickview, cm);
		}
		return 0;
	}

	@Override
	public boolean setField(TreeNode odt) {
		if (_count > 0 && !_node.get("field").isEmpty()) {
			String s = "" + _count;
			odt.set(_node.get("field"), s);
		}
		return true;
	}

	@Override
	public boolean updateField(TreeNode dt) {

		TreeNode n1 = _node.node("visibile");
		String fld = _node.get("field");

		t = System.currentTimeMillis();
		// Visibility is left alone while a tap sequence is pending or within 100 ms of the last
		// action; with airlock, it is also left alone for 6 seconds after a click action.
		if (_count > 0 || t - _lsact < 100) {
			return true;
		}

		if (_node.get("airlock").equals("1") && t - _tair < 6000) {

			return true; // airlock
		}
		if (!fld.isEmpty()) {
			String f = dt.get(fld);
			// An empty value uses the "empty" key if visibile defines one, else "default"; a value
			// with no entry also falls back to default, and any letter case of "true" counts as
			// shown.
			if (f.isEmpty()) {
				f = "empty";
				if (n1.get(f).isEmpty()) {
					f = "default";
				}
			}
			String bss = n1.get(f);
			if (bss.isEmpty()) {
				bss = n1.get("default");
			}

			if (bss.equals("1") || bss.equalsIgnoreCase("true")) {

				if (_view.getVisibility() != View.VISIBLE) {
					_view.setVisibility(View.VISIBLE);
				}
			} else {
				if (_view.getVisibility() != View.GONE) {
					_view.setVisibility(View.GONE);
				}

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

	boolean _cancelclick = false;

	/**
	 * Each continue tap posts one message, and a message arriving within 700 ms of the latest tap
	 * leaves the decision to a later one. For taps at 0 and 400 ms, the 750 ms message sees a 350
	 * ms gap and returns; the 1150 ms message sees a 750 ms gap and fires once with _count at 2.
	 */
	Handler _h = new Handler(Looper.getMainLooper(), new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			long now = System.currentTimeMillis();
			if (now - _clkt <= 700) {
				return false;
			} else {
				CmdHelper.viewAction(

						_vidx,
						_widget, _node, null, _trans);
				// _count is reset only after viewAction returns, so setField still reports the tap
				// count if it is read during that call.
				_count = 0;
				_lsact = now;
				UtilsApp.gsAppCfg().set("lock_field", "");
			}

			return false;
		}
	});
}
