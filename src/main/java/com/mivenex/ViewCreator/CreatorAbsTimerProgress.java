/*
 * Restarts a CountDownTimer from the field's seconds each time the field arrives, steps the
 * progress value down once a second, and runs the node's action at zero; the timer is cancelled on
 * destroy or when the view disappears.
 */
package com.mivenex.ViewCreator;

import android.os.CountDownTimer;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.TreeNode;

/**
 * Progress bar that counts down: the field gives the seconds left (of "max"), the bar shrinks
 * once a second and the node's action fires when it reaches 0.
 */
public class CreatorAbsTimerProgress extends CreatorAbsProcess {

	CountDownTimer _timer;

	@Override
	public boolean updateField(TreeNode data) {
		if (data == null || _node.get("field").isEmpty() || !data.has(_node.get("field"))) {
			return true;
		}
		int secs;
		try {
			// Fractions are cut off, e.g. "12.7" gives 12; text that is not a number leaves any
			// running countdown untouched.
			secs = (int) Float.parseFloat(FormatterHelper.get(_node, data));
		} catch (NumberFormatException e) {
			return true;
		}
		final int left = secs;
		// Started on the UI thread, where the timer and setValue then run.
		CreatorAbsRecyclerList.onUi(new Runnable() {
			@Override
			public void run() {
				start(left);
			}
		});
		return true;
	}

	void start(int secs) {
		if (_timer != null) {
			_timer.cancel();
		}
		setValue(secs);
		if (secs <= 0) {
			return;
		}
		_timer = new CountDownTimer(secs * 1000L, 1000) {
			@Override
			public void onTick(long left) {
				// Rounds up, so 2500 ms left shows 3.
				setValue((int) ((left + 999) / 1000));
			}

			@Override
			public void onFinish() {
				setValue(0);
				if (_node.has("action")) {
					CmdHelper.viewAction(_vidx, _widget, _node, null, _trans);
				}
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

	@Override
	public void viewDidDisappear() {
		onDestroy();
	}
}
