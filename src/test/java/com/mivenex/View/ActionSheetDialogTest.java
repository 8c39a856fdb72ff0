package com.mivenex.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;
import com.mivenex.export.UtilsDialog;
import com.mivenex.jbs.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Choice dialogs: the action sheet lists its items in order and calls the tapped one's listener
 * with its number; UtilsDialog's four-button confirm runs the tapped button's handler.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionSheetDialogTest {

	Activity act;
	String got;

	@Before
	public void setUp() {
		act = Robolectric.buildActivity(Activity.class).setup().get();
		got = "";
	}

	@After
	public void tearDown() {
		ConfigActivity._mainAct = null;
	}

	static TextView find(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
			return (TextView) v;
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				TextView t = find(g.getChildAt(i), text);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	Dialog showTwo() {
		new ActionSheetDialog(act).builder().setCancelable(true).setCanceledOnTouchOutside(true)
				.addSheetItem("Add device", ActionSheetDialog.SheetItemColor.Blue, which -> got += "add" + which)
				.addSheetItem("Add display", ActionSheetDialog.SheetItemColor.Blue, which -> got += "lcd" + which)
				.show();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		return d;
	}

	@Test
	public void tappedItemIsDispatchedAndSheetCloses() {
		Dialog d = showTwo();
		TextView second = find(d.getWindow().getDecorView(), "Add display");
		assertNotNull(second);
		second.performClick();
		assertEquals("lcd2", got);
		assertFalse(d.isShowing());
	}

	@Test
	public void cancelClosesWithoutDispatch() {
		Dialog d = showTwo();
		find(d.getWindow().getDecorView(), act.getString(com.mivenex.jbs.R.string.action_sheet_cancel)).performClick();
		assertEquals("", got);
		assertFalse(d.isShowing());
	}

	Handler record(String name) {
		return new Handler(Looper.getMainLooper(), m -> {
			got += name;
			return true;
		});
	}

	@Test
	public void fourButtonConfirmRunsTheTappedButtonsHandler() {
		ConfigActivity top = Robolectric.buildActivity(ConfigActivity.class).setup().get();
		ConfigActivity._topActivity = top;
		ConfigActivity._mainAct = Robolectric.buildActivity(MainActivity.class).get();
		for (int pressed : new int[]{R.id.btn3, R.id.cancel}) {
			UtilsDialog.showConfirm2(new TreeNode(), "Title", "Message", "One", "Two", "Three", "Four",
					record("1"), record("2"), record("3"), record("4"));
			shadowOf(Looper.getMainLooper()).idle();
			Dialog d = ShadowDialog.getLatestDialog();
			assertTrue(d.isShowing());
			assertEquals("Two", ((TextView) d.findViewById(R.id.btn2)).getText().toString());
			d.findViewById(pressed).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(d.isShowing());
		}
		assertEquals("34", got);
	}
}
