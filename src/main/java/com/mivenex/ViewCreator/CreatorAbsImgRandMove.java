package com.mivenex.ViewCreator;

import com.mivenex.Utils.TreeNode;

import java.util.Random;

/**
 * Image that drifts to a random spot near its box every "interval" ms (default 1000) while the
 * screen is shown; "range" is the largest shift as a part of the box (default 0.1).
 */
public class CreatorAbsImgRandMove extends CreatorAbsImg {

	final Random _rand = new Random();
	final Runnable _move = new Runnable() {
		@Override
		public void run() {
			float range = _node.has("range") ? _node.getFloat("range") : 0.1f;
			int interval = _node.getInt("interval") > 0 ? _node.getInt("interval") : 1000;
			_view.animate()
					.translationX((_rand.nextFloat() * 2 - 1) * range * iw)
					.translationY((_rand.nextFloat() * 2 - 1) * range * ih)
					.setDuration(interval).start();
			_view.postDelayed(this, interval);
		}
	};

	@Override
	public void viewDidAppear() {
		super.viewDidAppear();
		_view.removeCallbacks(_move);
		_view.post(_move);
	}

	@Override
	public void viewDidDisappear() {
		super.viewDidDisappear();
		_view.removeCallbacks(_move);
	}

	@Override
	public void onDestroy() {
		_view.removeCallbacks(_move);
	}
}
