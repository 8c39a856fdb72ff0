package com.mivenex.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.jbs.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The lock screen (DrawLock) keeps a wrong drawn pattern out and lets the stored one in. */
@RunWith(RobolectricTestRunner.class)
public class LockPatternTest {

	LockPatternView view;

	@After
	public void tearDown() {
		ConfigActivity._mainAct = null;
	}

	void touch(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}

	// dots sit at 50, 150, 250 on a 300 px square
	void draw(float[][] points) {
		touch(MotionEvent.ACTION_DOWN, points[0][0], points[0][1]);
		for (int i = 1; i < points.length; i++)
			touch(MotionEvent.ACTION_MOVE, points[i][0], points[i][1]);
		float[] last = points[points.length - 1];
		touch(MotionEvent.ACTION_UP, last[0], last[1]);
	}

	@Test(timeout = 20000)
	public void lockScreenLetsTheStoredPatternIn() {
		// the main screen holds the login layer the lock screen is shown in; the splash has run
		MyApplication.getInstance().setAppStatus(1);
		ConfigActivity act = Robolectric.buildActivity(com.mivenex.jbs.wxapi.MainActivity.class).setup().get();
		ControllerHelper.resetStack(act);
		UtilsApp.gsRuntime().set("uid", "u1");
		UtilsApp.gsRuntime().set("ssk", "s1");
		UtilsField.setLogin(0);
		UtilsField.setPattern("1235");

		// the app opens the lock screen as it does at start-up when a pattern is set
		assertTrue(ControllerHelper.showLogin("DrawLock"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(act.lockView());
		view = act.findViewById(R.id.lpv_lock);
		view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 300, 300);

		// a wrong pattern is marked and keeps the screen locked
		draw(new float[][]{{50, 50}, {150, 50}, {250, 50}, {250, 250}});
		assertEquals(LockPatternView.DisplayMode.Wrong, view.getDisplayMode());
		assertEquals(0, UtilsField.login());
		assertEquals("Wrong pattern, 4 tries left", ShadowToast.getTextOfLatestToast());
		assertTrue(act.lockView());

		// the stored one, 1-2-3-5, lets the user in
		draw(new float[][]{{50, 50}, {150, 50}, {250, 50}, {150, 150}});
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, UtilsField.login());
		assertFalse(act.lockView());
	}
}
