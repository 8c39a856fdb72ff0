package com.mivenex.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The layout rules the widget creators rely on: logical units to pixels, aspect-fit boxes, the
 * one-shot animation end, the push container's rect, and a linear container as a parent.
 */
@RunWith(RobolectricTestRunner.class)
public class MyRelativeLayoutTest {

	Context ctx;
	MyRelativeLayout lay;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		lay = new MyRelativeLayout(ctx);
		// 360 x 640 logical on 720 x 1920 pixels: _sx 2, _sy 3
		lay._iw = 720;
		lay._ih = 1920;
		lay._vw = 360;
		lay._vh = 640;
		lay._sx = lay._iw / lay._vw;
		lay._sy = lay._ih / lay._vh;
	}

	@Test
	public void logicalUnitsScaleByWidth() {
		assertEquals(2f, lay._sx, 0.0001);
		assertEquals(3f, lay._sy, 0.0001);
		assertEquals(20f, lay.getX(10), 0.0001);
		assertEquals(20f, lay.getYofX(10), 0.0001);	// vertical by the horizontal factor
	}

	@Test
	public void boxKeepsAspectAndIsCentred() {
		// a 100 x 50 box at 10,20: the box is 200 x 150 px, the content 200 x 100 px, centred
		float x = lay.getX(10, 100, 50);
		float w = lay.getW(100, 100, 50);
		float y = lay.getY(20, w, 100, 50);
		float h = lay.getH(50, w, 100, 50);
		assertEquals(20f, x, 0.0001);
		assertEquals(200f, w, 0.0001);
		assertEquals(60f + 25f, y, 0.0001);
		assertEquals(100f, h, 0.0001);
	}

	@Test
	public void animationEndRunsOnceAndOnlyWhenShown() {
		int[] n = {0};
		assertTrue(lay.setAnimationEnd(v -> n[0]++));
		lay.onAnimationEnd();
		lay.onAnimationEnd();
		assertEquals(1, n[0]);

		lay.setVisibility(View.GONE);
		assertFalse(lay.setAnimationEnd(v -> n[0]++));
		lay.onAnimationEnd();
		assertEquals(1, n[0]);
	}

	@Test
	public void pushRectIsTheContainersBox() {
		assertEquals(new Rect(0, 0, 720, 1920), lay.getRect());
		MyRelativeLayout box = new MyRelativeLayout(ctx);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(100, 50);
		lp.leftMargin = 10;
		lp.topMargin = 20;
		lay.addView(box, lp);
		lay.setContainer(box);
		assertEquals(new Rect(10, 20, 110, 70), lay.getRect());
	}

	@Test
	public void linearContainerTakesChildrenIntoItsLinearLayout() {
		MyLinearLayout ml = new MyLinearLayout(ctx);
		MyRelativeLayout asParent = ml;				// what ViewHelper hands to the creators
		LinearLayout shown = new LinearLayout(ctx);
		ml._layout = shown;
		View child = new View(ctx);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(100, 40);
		lp.topMargin = 5;
		asParent.addView(child, lp);
		assertSame(shown, child.getParent());
		assertEquals(5, ((LinearLayout.LayoutParams) child.getLayoutParams()).topMargin);

		ml.setVisibility(View.GONE);
		assertEquals(View.GONE, shown.getVisibility());
	}
}
