package com.mivenex.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.mivenex.Activity.MainActivity;

/**
 * Holder of one main tab's screen. Once linked to the activity (setActivite, config "slider" = 1)
 * a horizontal fling over it switches tabs: a fling to the right asks MainActivity.onFling(1)
 * (previous tab), a fling to the left onFling(2) (next tab).
 */
public class TabRelativeLayout extends RelativeLayout {

	private MainActivity _activity;
	private GestureDetector _detector;

	public TabRelativeLayout(Context context) {
		super(context);
	}

	public TabRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TabRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setActivite(MainActivity activity) {
		_activity = activity;
		_detector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (_activity == null || e1 == null || e2 == null)
					return false;
				float dx = e2.getX() - e1.getX();
				float dy = e2.getY() - e1.getY();
				// Only a mostly horizontal fling switches tabs.
				if (Math.abs(dx) <= Math.abs(dy) * 2)
					return false;
				_activity.onFling(dx > 0 ? 1 : 2);
				return true;
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector only watches; children still get every event.
		if (_detector != null)
			_detector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
}
