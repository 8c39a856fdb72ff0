/*
 * Adds a countdown button beside the inherited hint input and takes its width from the input's
 * right side, so both fit in the original box. A tap runs the action and then disables the button
 * for the timeout, showing the seconds left until the timer ends and restores the label; onDestroy
 * cancels a running timer.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

/**
 * Verification-code input: the hint text input with a "button.label" button on its right
 * ("button.rate" of the width, default 0.35). A tap runs the node's action (which sends the code)
 * and locks the button for "timeout" seconds (default 60), counting down on it.
 */
public class CreatorAbsValidHint extends CreatorAbsTextHint {

	Button _button;
	CountDownTimer _timer;

	@Override
	public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float divide) {
		int r = super.create(vidx, parent, node, rect, divide);
		// For example, iw 300 with the default 0.35 gives a button 105 wide.
		float part = _node.has("button.rate") ? _node.getFloat("button.rate") : 0.35f;
		RelativeLayout.LayoutParams tlp = (RelativeLayout.LayoutParams) _text.getLayoutParams();
		RelativeLayout.LayoutParams blp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		blp.width = (int) (iw * part);
		blp.height = tlp.height;
		blp.topMargin = tlp.topMargin;
		// Right-aligns the button in the input's old span: with the input at left 20 and width
		// 300, the button starts at 20 + 300 - 105 = 215 and the input shrinks to 195.
		blp.leftMargin = tlp.leftMargin + tlp.width - blp.width;
		tlp.width -= blp.width;
		_text.setLayoutParams(tlp);
		_button = new Button(parent.getContext());
		_button.setText(Lang.get(_node, "button.label"));
		styleButton(_button);
		_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CmdHelper.viewAction(_vidx, _widget, _node, null, _trans + _node.get("trans_subfix"));
				lock();
			}
		});
		parent.addView(_button, blp);
		return r;
	}

	void lock() {
		// A missing, zero or negative "timeout" gives 60 seconds.
		int secs = _node.getInt("timeout") > 0 ? _node.getInt("timeout") : 60;
		_button.setEnabled(false);
		_timer = new CountDownTimer(secs * 1000L, 1000) {
			@Override
			public void onTick(long left) {
				// Rounds the remaining milliseconds up, e.g. 59400 shows "60s".
				_button.setText((left + 999) / 1000 + "s");
			}

			@Override
			public void onFinish() {
				_button.setEnabled(true);
				_button.setText(Lang.get(_node, "button.label"));
			}
		};
		_timer.start();
	}

	@Override
	public void onDestroy() {
		if (_timer != null) {
			_timer.cancel();
		}
	}
}
