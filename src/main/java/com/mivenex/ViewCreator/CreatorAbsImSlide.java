/*
 * Carousel of LImageViews in a ViewFlipper: create adds one image per "images" child in enumerator
 * order, and one GestureDetector handles both swipes and taps. _images is kept so a tap can map
 * the displayed child index back to its key. That mapping holds only while the flipper's children
 * match that order.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.LImageView;
import com.mivenex.View.MyRelativeLayout;

/**
 * Image carousel: the "images" children slide by every "interval" ms (default 3000, 0 = no
 * autoplay), a swipe moves to the next or previous one, and a tap fires the node's action with
 * the shown image's key appended to the transaction path.
 */
public class CreatorAbsImSlide extends IViewCreator {

	ViewFlipper _flipper;
	TreeNode _images;

	@Override
	public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate) {
		super.create(vidx, parent, node, rect, rate);
		_trans = parent.trans();
		_prect = new Rect(rect);
		_node = node;
		initSize();
		_gv = _flipper = new ViewFlipper(parent.getContext());
		_flipper.setInAnimation(parent.getContext(), android.R.anim.slide_in_left);
		_flipper.setOutAnimation(parent.getContext(), android.R.anim.slide_out_right);
		_images = _node.node("images");
		for (String key : _images.enumerator(-1)) {
			LImageView img = new LImageView(parent.getContext());
			img.setScaleType(ImageView.ScaleType.FIT_XY);
			img.setImage(_images.get(key));
			_flipper.addView(img);
		}
		// has() is used so that an explicit 0 turns autoplay off; autoplay also needs at least two
		// images.
		int interval = _node.has("interval") ? _node.getInt("interval") : 3000;
		if (interval > 0 && _flipper.getChildCount() > 1) {
			_flipper.setFlipInterval(interval);
			_flipper.setAutoStart(true);
		}
		final GestureDetector gd = new GestureDetector(parent.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true on down lets the detector receive the rest of the gesture, so
				// fling and tap fire.
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				// A leftward swipe (negative x velocity) shows the next image and any other fling
				// shows the previous one. The slide animations are the same both ways.
				if (vx < 0) {
					_flipper.showNext();
				} else {
					_flipper.showPrevious();
				}
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (_node.has("action") && _flipper.getChildCount() > 0) {
					// The displayed index picks the key at the same position in the enumerator
					// order.
					String key = _images.enumerator(-1).get(_flipper.getDisplayedChild());
					CmdHelper.viewAction(_vidx, _widget, _node, null, _trans + "." + key);
				}
				return true;
			}
		});
		_flipper.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gd.onTouchEvent(event);
			}
		});
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.leftMargin = (int) il;
		lp.topMargin = (int) it;
		lp.width = (int) iw;
		lp.height = (int) ih;
		parent.addView(_flipper, lp);
		// The box height is returned only when "hasspace" is "1", otherwise 0.
		return _node.get("hasspace").equals("1") ? (int) ih : 0;
	}
}
