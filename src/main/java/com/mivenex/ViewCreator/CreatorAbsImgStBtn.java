/*
 * Builds an image button from a TreeNode configuration and adds it to a MyRelativeLayout, together
 * with an optional rotating overlay and an optional separate touch area. Touch events drive
 * everything: a press shows the selected image and starts a rotation or, when "tkeep" is positive,
 * a hold timer; a release restores the normal image and stops both. In "continue" mode, taps are
 * counted and the action is deferred through handler _h until taps go quiet. updateField chooses
 * visibility and the current status sub-node (_act and its images), which the listeners then use.
 * The _keep sequence counter invalidates pending hold timers, and the timestamps _pstart, _tdown
 * and tami track the current press.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.LImageButton;
import com.mivenex.View.LImageView;
import com.mivenex.View.MyRelativeLayout;

import java.util.List;

public class CreatorAbsImgStBtn extends IViewCreator {
	/**
	 * Status sub-node whose action runs on click, on hold-timer expiry or at the end of a
	 * rotation; updateField replaces it.
	 */
	TreeNode _act;
	LImageButton _view;
	/**
	 * The view that receives touches: it is _view itself unless the node has "event_bound", in
	 * which case it is a separate plain View.
	 */
	View _clickview;
	String _imgNor;
	String _imgSel;
	String _imgRo;
	/**
	 * Overlay that exists only when a rotate image was configured at create time.
	 */
	LImageView _rotate;
	Animation animation;
	long _lsact = 0;
	/**
	 * Taps collected in "continue" mode; the _h handler resets it and setField reports it.
	 */
	int _count = 0;
	/**
	 * Time of the last accepted tap, used both for the 100 ms debounce and for the 700 ms quiet
	 * check.
	 */
	long _clkt = 0;

	@Override
	public void onResize() {
		// initSize recomputes il/it/iw/ih; the rotate overlay shares the button's exact geometry.
		initSize();

		RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		llp.leftMargin = (int) il;
		llp.topMargin = (int) it;
		llp.width = (int) iw;
		llp.height = (int) ih;
		_view.setLayoutParams(llp);
		if (_rotate != null) {
			_rotate.setLayoutParams(llp);
		}
		// event_bound values are offsets from the button's top-left corner, scaled by the parent's
		// _sx; for example il=100, left=10, sx=2 gives leftMargin 120.
		if (_clickview != null && _clickview != _view) {
			float sx = _parent._sx;
			RelativeLayout.LayoutParams llpc = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			llpc.leftMargin = (int) (il + _node.getFloat("event_bound.left") * sx);
			llpc.topMargin = (int) (it + _node.getFloat("event_bound.top") * sx);
			llpc.width = (int) (_node.getFloat("event_bound.width") * sx);
			llpc.height = (int) (_node.getFloat("event_bound.height") * sx);
			_clickview.setLayoutParams(llpc);
		}

	}

	@Override
	public int create(int formParent, final MyRelativeLayout parent,
			final TreeNode node, final Rect prect, float scale) {
		super.create(formParent, parent, node, prect, scale);

		_view = new LImageButton(parent.getContext());
		_gv = _view;

		_vidx = formParent;
		this._trans = parent.trans();

		_prect = new Rect(prect);
		_node = node;
		_parent = parent;

		initSize();

		RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		llp.leftMargin = (int) il;
		llp.topMargin = (int) it;
		llp.width = (int) iw;
		llp.height = (int) ih;

		// An empty string means the image is not configured; the code tests with isEmpty
		// throughout.
		_imgNor = _node.get("status.default.normal");
		_imgSel = _node.get("status.default.selected");
		_imgRo = _node.get("status.default.rotate");

		// updateField can later change _imgRo but cannot create the overlay, so rotation is
		// possible only if create saw a rotate image.
		if (!_imgRo.isEmpty()) {
			_rotate = new LImageView(parent.getContext());
			_rotate.setImage(_imgRo);
		}
		_act = _node.node("status.default");

		_view.setImage(_imgNor);

		RelativeLayout.LayoutParams llpc = null;
		// By default the button is its own hit area, and llpc stays null, so no extra view is
		// added.
		_clickview = _view;

		if (_node.has("event_bound")) {
			_clickview = new View(parent.getContext());

			llpc = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

			llpc.leftMargin = (int) (il + _node
					.getFloat("event_bound.left") * parent._sx);
			llpc.topMargin = (int) (it + _node
					.getFloat("event_bound.top") * parent._sx);
			llpc.width = (int) (_node.getFloat("event_bound.width") * parent._sx);
			llpc.height = (int) (_node.getFloat("event_bound.height") * parent._sx);

		}

		_clickview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The listener returns false, so the click and long-click listeners still receive
				// the same events.
				int act = event.getAction();
				long ts = System.currentTimeMillis();

				if (act == MotionEvent.ACTION_UP
						|| act == MotionEvent.ACTION_CANCEL
						|| act == MotionEvent.ACTION_OUTSIDE) {

					// In "continue" mode every release counts a tap, debounced at 100 ms; releases
					// at t=0 and t=80 count as one.
					if (!_node.get("continue").isEmpty()) {
						if (_node.has("lock_field")) {

							UtilsApp.gsAppCfg().set("lock_field",
									_node.get("lock_field"));
						}

						if (ts - _clkt > 100) {
							_clkt = ts;

							_count++;

							// Each tap queues a message for 750 ms later, and the handler acts
							// only if more than 700 ms have passed since the last tap. With taps
							// at 0 and 400, the message at 750 sees 350 ms and is ignored; the
							// message at 1150 sees 750 ms and runs the action once.
							_h.sendEmptyMessageDelayed(0, 750);

							// The literal value "continue" means the action name is taken from the
							// current status node; any other value is itself the action name.
							if (_node.get("continue").equals("continue")
									&& _act != null) { // 从状态里找
								CmdHelper.callAction(_act.get("continue"),
										_vidx, _trans);
							} else {
								CmdHelper.callAction(_node.get("continue"),
										_vidx, _trans);
							}
						}

					}

					// Clearing _pstart lets the next press start a new hold timer, and
					// incrementing _keep makes any pending waitTimeout runnable see a stale
					// sequence and do nothing.
					_pstart = 0;

					_keep++;

					stopWaitAmi();
					
					if (!_imgNor.isEmpty()
							&& !_view.getImage().equals(_imgNor)) {
						_view.setImage(_imgNor);
					}

					stopRotate();

				} else {
					// Every event that is not a release lands here, including moves; the _pstart
					// == 0 test starts the hold timer only once per press.
					if (_node.getInt("tkeep") > 0 && _pstart == 0) {
						_keep++;
						waitTimeout();
					}

					if (!_imgRo.isEmpty()) {
						startRotate();
					}
					if (!_imgSel.isEmpty() && !(_view.getImage().equals(_imgSel))) {
						_view.setImage(_imgSel);
					}

					// Audio plays only on initial-press events, not on the move events that also
					// reach this branch.
					if (act == MotionEvent.ACTION_DOWN
							|| act == MotionEvent.ACTION_BUTTON_PRESS
							|| act == MotionEvent.ACTION_HOVER_ENTER) {
						if (!_node.get("audio").isEmpty()) {
							MediaUtil.onMP(_node.get("audio"),
									_parent.getContext(), 0);
						}
					}

				}
				return false;
			}
		});

		// 旋转且非进度条、则不能接收点击事件
		if (_imgRo.isEmpty() || _node.getInt("tkeep") > 0) {

			// The click listener is attached only when there is no rotate image or hold mode is
			// active; for a rotation-only button, the action comes from the end of the rotation
			// instead.
			_clickview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Taps in "continue" mode are handled entirely in onTouch.
					if (!_node.get("continue").isEmpty()) {
						return;
					}

					if (_act != null) {

						// In hold mode, a click means the finger lifted before the timer fired, so
						// it only stops the wait animation; the action itself comes from the
						// timer.
						if (_node.getInt("tkeep") > 0) {
							stopWaitAmi();
						} else {
							Log.e("lzhbt act", "" + System.currentTimeMillis());
							CmdHelper.viewAction(_vidx, _widget, _act, null,
									_trans);
						}
					}

					_keep++;
					_pstart = 0;
				}
			});
		}

		if (_node.has("longclick")) {
			_clickview.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (_node.has("longclick")) {
						CmdHelper.viewAction(_vidx, _widget,
								_node.node("longclick"), null, _trans);
					}

					// Returning false does not consume the long press, so a normal click may
					// follow it.
					return false;
				}

			});
		}

		// Any value other than "1" hides both the button and its hit area.
		if (!node.get("visibile.default").equals("1")) {
			this._view.setVisibility(View.GONE);
			this._clickview.setVisibility(View.GONE);
		}

		// The overlay is added before the button, so the button is drawn on top of it; the hit
		// view is added last so it sits above both.
		if (this._rotate != null) {
			parent.addView(this._rotate, llp);
		}
		parent.addView(this._view, llp);

		if (llpc != null) {
			parent.addView(this._clickview, llpc);
		}

		return 0;
	}

	/**
	 * Start time of the running rotation, or 0 when idle; it blocks restarts while a rotation
	 * runs.
	 */
	long tami = 0;
	private final Handler _htimer = new Handler(Looper.getMainLooper());
	/**
	 * Sequence number bumped on every release and click; timer runnables capture it and act only
	 * if it is unchanged.
	 */
	int _keep = 0;
	long _pstart = 0;
	private Runnable _timercb = null;
	/**
	 * Press time of the current hold, which stopWaitAmi uses to cancel the sound within 3000 ms.
	 */
	long _tdown = 0;

	private synchronized void startRotate() {
		if (_rotate == null) {
			return;
		}
		if (tami > 0) {
			return;
		}

		tami = System.currentTimeMillis();
		animation = new RotateAnimation(0.0f, 360.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		animation.setDuration(1000);
		// A repeat count of 2 means three 1000 ms turns, about 3000 ms in total.
		animation.setRepeatCount(2);
		animation.setFillAfter(true);
		animation.setInterpolator(new AccelerateInterpolator());

		_rotate.setVisibility(View.VISIBLE);
		_rotate.startAnimation(animation);

		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				// The action fires only if the rotation ran past 2900 ms, meaning all three turns;
				// an end reached earlier, for example when a release cancels it at 1200 ms, skips
				// the action.
				if (tami > 0 && System.currentTimeMillis() - tami > 2900) {
					if (_node.getInt("tkeep") == 0) { // 非进度条
						CmdHelper.viewAction(_vidx, _widget, _act, null, _trans);
					}
				}

				// Resetting tami lets the next press start a new rotation.
				tami = 0;

			}
		});

	}

	private synchronized void stopRotate() {
		if (animation != null) {
			animation.cancel();
			animation = null;
		}

		if (_rotate != null) {
			_rotate.setVisibility(View.GONE);
		}

	}

	/**
	 * Replaces any pending timer runnable, including a hold timer from waitTimeout, with a
	 * stopRotate call 3000 ms later.
	 */
	public void waitRotate() { // 等待定时企图
		_pstart = System.currentTimeMillis();
		if (_timercb != null) {
			_htimer.removeCallbacks(_timercb);
		}
		_timercb = new Runnable() {
			int seq = _keep;

			@Override
			public void run() {
				stopRotate();
			}
		};
		_htimer.postDelayed(_timercb, 3000);
	}

	/**
	 * Reverses startWaitAmi: it clears "amstart" on the current device, sends flashing(-1) to the
	 * creators matching amiid, and cancels the sound.
	 */
	public void stopWaitAmi() {

		String amiid = _node.get("amiid");
		String sound = _node.get("sound");
		long ts = System.currentTimeMillis();
		TreeNode curdev = UtilsField.curdev();
		if (curdev != null) {
			curdev.set("amstart", "0");
			UtilsField.sendUpdate(0, null);
		}

		if (!amiid.isEmpty()) {
			List<IViewCreator> tm = ViewHelper.getCreators(_vidx, amiid);
			if (tm != null) {
				for (IViewCreator c : tm) {
					c.flashing(-1, _node.getInt("tkeep"));
				}
			}

			// The sound is cancelled only if the press began less than 3000 ms ago, and _tdown is
			// cleared so this happens once per press.
			if (ts - _tdown < 3000 && _tdown > 0) {
				_tdown = 0;
				if (!sound.isEmpty()) {
					MediaUtil.onCalcel();
				}
			}

		} else {
			if (!sound.isEmpty()) {
				MediaUtil.onCalcel();
			}
			if (ts - _tdown < 3000 && _tdown > 0) {
				_tdown = 0;
				if (!sound.isEmpty()) {
					MediaUtil.onCalcel();
				}
			}
		}

	}

	/**
	 * Marks "amstart" on the current device, makes the creators matching amiid flash with the
	 * tkeep value, and starts the configured sound.
	 */
	public void startWaitAmi() {

		String amiid = _node.get("amiid");
		String sound = _node.get("sound");
		TreeNode curdev = UtilsField.curdev();
		if (curdev != null) {
			curdev.set("amstart", "1");
			UtilsField.sendUpdate(0, null);
		}

		if (!amiid.isEmpty()) {
			List<IViewCreator> tm = ViewHelper.getCreators(_vidx, amiid);
			if (tm != null) {
				for (IViewCreator c : tm) {

					c.flashing(1, _node.getInt("tkeep"));
				}
			}

		}
		// 有音效时
		if (!sound.isEmpty()) {
			MediaUtil.onMP(sound, this._view.getContext(), 1);
		}

	}

	/**
	 * After tkeep ms, runs the action unless a release or click has changed _keep in the meantime.
	 * For example, with tkeep=2000 a press captures _keep=4; a release at 1500 ms makes it 5, so
	 * the runnable does nothing.
	 */
	public void waitTimeout() { // 等待定时企图
		startWaitAmi();

		_pstart = System.currentTimeMillis();
		_tdown = _pstart;

		if (_timercb != null) {
			_htimer.removeCallbacks(_timercb);
		}
		_timercb = new Runnable() {
			int seq = _keep;

			@Override
			public void run() {
				if (_keep == seq) {

					stopWaitAmi();

					CmdHelper.viewAction(_vidx, _widget, _act, null, _trans);
				}
			}
		};

		_node.getInt("tkeep");
		_htimer.postDelayed(_timercb, _node.getInt("tkeep"));
	}

	@Override
	public String getLabel() {

		return null;
	}

	/**
	 * Writes the pending tap count, capped at click_max; a count of 7 with click_max 5 writes "5".
	 */
	@Override
	public boolean setField(TreeNode d) {

		if (_count > 0 && !_node.get("field").isEmpty()) {

			int mc = _node.getInt("click_max");
			if (mc > 0 && mc < _count) {
				_count = mc;
			}
			d.set("click", "" + _count);
		}
		return true;
	}

	@Override
	public boolean verify() {

		return false;
	}

	/**
	 * Runs on the main looper; messages come from the taps queued in "continue" mode.
	 */
	Handler _h = new Handler(Looper.getMainLooper(), new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {

			long ts = System.currentTimeMillis();
			if (ts - _clkt > 700) {
				if (_act != null) {
					if (_node.getInt("tkeep") > 0) {
						stopWaitAmi();
					} else {
						_lsact = ts;
						CmdHelper.viewAction(_vidx, _widget, _act, null, _trans);
					}

					if (_node.has("lock_field")) {
						UtilsApp.gsAppCfg().set("lock_field", "");
					}

				}

				// The count resets once taps are quiet, even when no action is set.
				_count = 0;
			}

			return false;
		}
	});

	/**
	 * Sets visibility from the role check and the "visibile" map, then, when visible, selects the
	 * status entry that determines _act and the images.
	 */
	@Override
	public boolean updateField(TreeNode node) {

		TreeNode vis = _node.node("visibile");
		TreeNode act;
		String vis_default = vis.get("default");
		String vis_field = vis.get("field");
		String vis_field1 = vis.get("field1");
		String vis_field2 = vis.get("field2");
		String vis_field3 = vis.get("field3");

		if (_node.get("drole").equals("303151")) {
			vis_field = _node.get("field");
		}

		if (!ViewHelper.checkRole(_node)) {
			_view.setVisibility(View.GONE);
			_clickview.setVisibility(View.GONE);
			return true;
		} else {
			if (_view.getVisibility() == View.GONE) {
				_view.setVisibility(View.VISIBLE);
				_clickview.setVisibility(View.VISIBLE);
			}
		}

		// While taps are pending, updates are ignored unless local_set is "1"; in that case, if
		// the swap value equals the formatted value, local_set is reset to "0" and processing
		// continues.
		if (_count > 0) {
			String lcal = node.get("local_set");
			if (lcal.equals("1")) {
				String fval = UtilsApp.gsSwap().get("data.l_cal_val");
				if (fval.equals(FormatterHelper.get(_node, node))) {
					node.set("local_set", "0");
				}
			} else {
				return true;
			}

		}

		// This overrides the drole-based assignment made above.
		vis_field = _node.get("field");
		String st = "mod_1D";
		if (vis_field.equals("mod_1D")) {

			vis_field = st;
		}

		if (!vis_field.isEmpty()) {

			// The key is the formatted field value followed by the values of field1 to field3; for
			// example "2" plus "a" gives "2a", which is looked up in "visibile" with "default" as
			// the fallback.
			String key = FormatterHelper.get(_node, node);
			if (!vis_field1.isEmpty()) {
				key += node.get(vis_field1);
			}
			if (!vis_field2.isEmpty()) {
				key += node.get(vis_field2);
			}
			if (!vis_field3.isEmpty()) {
				key += node.get(vis_field3);
			}
			String value = "";

			if (key.isEmpty()) {
				key = "default";
			}
			value = vis.get(key);
			if (value.isEmpty()) {
				value = vis_default;
			}

			if (vis_field.equals("lloc.eng")) {
				TreeNode curdev = UtilsField.curdev();
				if (curdev != null) {
					curdev.set("llll", key);
				}
			}

			if (value.equals("1") || value.equalsIgnoreCase("true")) {

				_view.setVisibility(View.VISIBLE);
				_clickview.setVisibility(View.VISIBLE);

				act = _node.node("status");
				vis_field = _node.get("field");
				vis_field1 = _node.get("field1");
				vis_field2 = _node.get("field2");
				vis_field3 = _node.get("field3");

				if (!vis_field.isEmpty()) {
					key = FormatterHelper.get(_node, node);
					if (vis_field.equals("mod_1D")) {
						vis_field = st;
					}

					if (!vis_field1.isEmpty()) {
						key += node.get(vis_field1);
					}
					if (!vis_field2.isEmpty()) {
						key += node.get(vis_field2);
					}
					if (!vis_field3.isEmpty()) {
						key += node.get(vis_field3);
					}
					if (key.length() > 2) {
						Log.e(vis_field + "_aaa", key);
					}

					// An empty key uses "empty" only if empty.normal is configured; a key with no
					// ".normal" image, such as "3", falls back to "default".
					if (key.isEmpty()) {
						if (act.get("empty.normal").isEmpty()) {
							key = "default";
						} else {
							key = "empty";
						}

					}

					String tkey = key + ".normal";

					if (act.get(tkey).isEmpty()) {
						act.get("default.normal");
						key = "default";
					}

					// Switching _act changes which action the click, timer and rotation-end paths
					// run.
					_act = act.node(key);

					_imgNor = _act.get("normal");
					_imgSel = _act.get("selected");
					_imgRo = _act.get("rotate");

					if (!_act.get("rotate").isEmpty()) {
						if (!_act.get("rotate").equals(_imgRo)) {
							_imgRo = _act.get("rotate");
						}
					}

					// Image-loading exceptions are swallowed, so updateField still returns true.
					try {

						if (!_imgNor.isEmpty()) {
							_view.setImage(_imgNor);
						}

						if (this._rotate != null) {
							_rotate.setBackground(ImageLoader.getDrawable(
									_view.getContext(), _imgRo));
						}
					} catch (Exception ex) {

					}
				}

			} else {
				_view.setVisibility(View.GONE);
				_clickview.setVisibility(View.GONE);
			}
		}

		return true;
	}
}
