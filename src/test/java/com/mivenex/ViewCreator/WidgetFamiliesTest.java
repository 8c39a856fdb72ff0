/*
 * Drives each widget type end to end on one ConfigActivity and one MyRelativeLayout. build parses
 * an items JSON, ViewHelper.create lays the items into the parent and returns a view id, and that
 * id routes updateField (data into widgets), setField (widgets into a TreeNode) and getCreator.
 * Each build replaces vid, so updates and reads only reach the form built last. Actions resolve
 * through the app config, where setUp registers act.tap as a toast, so a fired action shows up as
 * the latest toast text.
 */
package com.mivenex.ViewCreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.View.MyRelativeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The widget families as the app builds them: a config item names its type, ViewHelper makes the
 * creator and lays it into a MyRelativeLayout, data shows the field, and a user action writes the
 * field (setField / binding) or runs the item's action (a toast here).
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetFamiliesTest {

	ConfigActivity act;
	MyRelativeLayout parent;
	/**
	 * Screen node handed to every create; the recycler list test puts its row cell's size here
	 * before building.
	 */
	TreeNode screen = new TreeNode();
	/**
	 * View id from the latest build; every ViewHelper call in the tests is keyed by it.
	 */
	int vid;

	@Before
	public void setUp() {
		act = Robolectric.buildActivity(ConfigActivity.class).setup().get();
		ConfigActivity._topActivity = act;
		parent = new MyRelativeLayout(act);
		parent._iw = 720;
		parent._ih = 1280;
		parent._vw = 360;
		parent._vh = 640;
		// Registers act.tap as a toast saying tapped; items whose action is act.tap are checked
		// through the latest toast.
		TreeJson.parse(UtilsApp.gsAppCfg().node("act.tap"), "{\"type\":\"toast\",\"info\":\"tapped\"}");
	}

	/** Builds the items through ViewHelper and returns the creator with id "w". */
	IViewCreator build(String items) {
		TreeNode form = new TreeNode();
		TreeJson.parse(form, "{\"items\":" + items + "}");
		// The build area covers the parent's full 720 by 1280 px.
		vid = ViewHelper.create(screen, form, parent, new Rect(0, 0, 720, 1280));
		// Every test gives its checked item the id w; a null fails the test here rather than in a
		// later cast.
		IViewCreator c = ViewHelper.getCreator(vid, "w");
		assertNotNull(c);
		return c;
	}

	/**
	 * Parses one data record for updateField; a parse failure would leave it empty.
	 */
	static TreeNode data(String json) {
		TreeNode n = new TreeNode();
		TreeJson.parse(n, json);
		return n;
	}

	/**
	 * Absolute box shared by the abs* items, which take their place from these four values.
	 */
	static final String BOX = "\"left\":10,\"top\":10,\"width\":200,\"height\":30";

	@Test
	public void labelsShowTheirField() {
		IViewCreator label = build("{\"a\":{\"type\":\"abslabel\",\"id\":\"w\"," + BOX + ",\"field\":\"name\"}}");
		ViewHelper.updateField(vid, data("{\"name\":\"Alice\"}"));
		assertEquals("Alice", label.getLabel());

		IViewCreator tips = build("{\"a\":{\"type\":\"abslabtips\",\"id\":\"w\"," + BOX + ",\"field\":\"tip\"}}");
		// An empty tip hides the widget, and a non-empty one shows it with that text.
		ViewHelper.updateField(vid, data("{\"tip\":\"\"}"));
		assertEquals(View.GONE, tips.getView().getVisibility());
		ViewHelper.updateField(vid, data("{\"tip\":\"low battery\"}"));
		assertEquals(View.VISIBLE, tips.getView().getVisibility());
		assertEquals("low battery", tips.getLabel());
		// an update of other fields leaves the tip shown
		ViewHelper.updateField(vid, data("{\"name\":\"Alice\"}"));
		assertEquals(View.VISIBLE, tips.getView().getVisibility());

		// the version label shows the manifest's versionName after its label
		IViewCreator ver = build("{\"a\":{\"type\":\"version\",\"id\":\"w\",\"label\":\"Version \"}}");
		assertEquals("Version V1.0", ver.getLabel());
	}

	@Test
	public void listRowsShowAndTakeInput() {
		IViewCreator field = build("{\"a\":{\"type\":\"textfield\",\"id\":\"w\",\"label\":\"Name\",\"field\":\"name\"}}");
		ViewHelper.updateField(vid, data("{\"name\":\"Bob\"}"));
		// List rows keep their value widget in _value; for a textfield it is an editable field.
		EditText edit = (EditText) ((CreatorListItem) field)._value;
		assertEquals("Bob", edit.getText().toString());
		edit.setText("Carol");
		TreeNode out = new TreeNode();
		// setField reads back the edited text, not the value that updateField put in.
		ViewHelper.setField(vid, out);
		assertEquals("Carol", out.get("name"));

		IViewCreator check = build("{\"a\":{\"type\":\"listcheck\",\"id\":\"w\",\"field\":\"on\","
				+ "\"databind\":{\"type\":\"swap\",\"config\":\"sw\"}}}");
		// A field value of 1 shows checked; the click toggles it, and the swap binding writes 0
		// straight into the swap store under sw, with no setField call.
		ViewHelper.updateField(vid, data("{\"on\":\"1\"}"));
		CompoundButton sw = (CompoundButton) ((CreatorListItem) check)._value;
		assertTrue(sw.isChecked());
		sw.performClick();
		assertEquals("0", UtilsApp.gsSwap().get("sw"));

		IViewCreator item = build("{\"a\":{\"type\":\"listitem\",\"id\":\"w\",\"field\":\"n\",\"action\":\"act.tap\"}}");
		ViewHelper.updateField(vid, data("{\"n\":\"7 km\"}"));
		assertEquals("7 km", ((TextView) ((CreatorListItem) item)._value).getText().toString());
		item.getView().performClick();
		// The toast comes from the action run by the click, so the main looper is drained before
		// reading it.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("tapped", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rowsStackByLineHeightSpaceAndRate() {
		// Set before the build so the bound row starts with it.
		UtilsApp.gsSwap().set("nick", "Eve");
		TreeNode form = new TreeNode();
		// Rows are 40 px high with 5 between them; rate 0.5 puts each value halfway across its
		// row.
		TreeJson.parse(form, "{\"lineheight_px\":40,\"linespace\":5,\"rate\":0.5,\"items\":{"
				+ "\"a\":{\"type\":\"listitem\",\"id\":\"a\",\"label\":\"Plate\"},"
				+ "\"b\":{\"type\":\"textfield\",\"id\":\"b\",\"field\":\"nick\",\"databind\":{\"type\":\"swap\",\"config\":\"nick\"}}}}");
		int v = ViewHelper.create(screen, form, parent, new Rect(0, 0, 720, 1280));
		// Row b is fetched by its own id, since build's fixed lookup of w does not fit this form.
		CreatorListItem b = (CreatorListItem) ViewHelper.getCreator(v, "b");
		// the second row starts one row height and one line space (5dp at density 1) lower
		assertEquals(45, ((ViewGroup.MarginLayoutParams) b.getView().getLayoutParams()).topMargin);
		// the value starts at "rate" of the row width
		assertEquals(360, ((ViewGroup.MarginLayoutParams) b._value.getLayoutParams()).leftMargin);
		// a bound row starts with the bound value
		assertEquals("Eve", ((EditText) b._value).getText().toString());
	}

	@Test
	public void datePickerSetsItsField() {
		IViewCreator date = build("{\"a\":{\"type\":\"pickerdate\",\"id\":\"w\",\"field\":\"day\"}}");
		// Tapping the item opens a date picker dialog, fetched as the latest dialog shown.
		date.getView().performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months are zero-based in updateDate, so 0 is the first month; setField writes the picked
		// day as year-month-day with zero padding.
		dialog.updateDate(2024, 0, 5);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();	// the dialog posts the button's callback
		TreeNode out = new TreeNode();
		ViewHelper.setField(vid, out);
		assertEquals("2024-01-05", out.get("day"));
	}

	@Test
	public void choicesSelectOneOrMany() {
		IViewCreator radio = build("{\"a\":{\"type\":\"absradiogrp\",\"id\":\"w\"," + BOX + ",\"field\":\"mode\","
				+ "\"options\":{\"a\":{\"label\":\"Eco\"},\"b\":{\"label\":\"Sport\"}}}}");
		// Options become radio children in their config order, so key b is child 1.
		RadioGroup group = (RadioGroup) radio.getView();
		ViewHelper.updateField(vid, data("{\"mode\":\"b\"}"));
		assertTrue(((CompoundButton) group.getChildAt(1)).isChecked());
		// Clicking child 0 unchecks child 1, and setField writes the checked option's key.
		group.getChildAt(0).performClick();
		assertFalse(((CompoundButton) group.getChildAt(1)).isChecked());
		TreeNode out = new TreeNode();
		ViewHelper.setField(vid, out);
		assertEquals("a", out.get("mode"));

		IViewCreator multi = build("{\"a\":{\"type\":\"absmultcheck\",\"id\":\"w\"," + BOX + ",\"field\":\"days\","
				+ "\"options\":{\"mon\":{\"label\":\"Mon\"},\"tue\":{\"label\":\"Tue\"}}}}");
		ViewGroup boxes = (ViewGroup) multi.getView();
		// The field holds a comma-separated key list; clicking the second box turns tue off and
		// leaves mon.
		ViewHelper.updateField(vid, data("{\"days\":\"mon,tue\"}"));
		boxes.getChildAt(1).performClick();
		out = new TreeNode();
		ViewHelper.setField(vid, out);
		assertEquals("mon", out.get("days"));

		IViewCreator wheel = build("{\"a\":{\"type\":\"abswheeltime\",\"id\":\"w\"," + BOX + ",\"field\":\"at\"}}");
		// A time read as 7:30 comes back from setField as 07:30, with the hour padded to two
		// digits.
		ViewHelper.updateField(vid, data("{\"at\":\"7:30\"}"));
		out = new TreeNode();
		ViewHelper.setField(vid, out);
		assertEquals("07:30", out.get("at"));
	}

	@Test
	public void progressStepsAndCountsDown() {
		IViewCreator bar = build("{\"a\":{\"type\":\"absprocess\",\"id\":\"w\"," + BOX + ",\"field\":\"p\"}}");
		ViewHelper.updateField(vid, data("{\"p\":\"40\"}"));
		assertEquals(40, ((ProgressBar) bar.getView()).getProgress());

		IViewCreator timer = build("{\"a\":{\"type\":\"abstimerprog\",\"id\":\"w\"," + BOX + ",\"field\":\"left\","
				+ "\"max\":10,\"action\":\"act.tap\"}}");
		// The timer starts at its field value, 3 of a max of 10.
		ViewHelper.updateField(vid, data("{\"left\":\"3\"}"));
		assertEquals(3, ((ProgressBar) timer.getView()).getProgress());
		// Idling 4 s outlasts the 3 left, so the bar reaches 0 and the item's action shows its
		// toast.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(0, ((ProgressBar) timer.getView()).getProgress());
		assertEquals("tapped", ShadowToast.getTextOfLatestToast());

		IViewCreator step = build("{\"a\":{\"type\":\"absstepslider\",\"id\":\"w\"," + BOX + ",\"field\":\"v\","
				+ "\"min\":0,\"max\":20,\"step\":5}}");
		SeekBar seek = (SeekBar) step.getView();
		// With a step of 5 between 0 and 20, setting 7 settles on 5.
		seek.setProgress(7);
		assertEquals(5, seek.getProgress());
	}

	@Test
	public void groupsAndListsFillTheirChildren() {
		// A group builds its own items; its child w is still found through the outer vid.
		build("{\"g\":{\"type\":\"absgrp\",\"id\":\"g\"," + BOX + ",\"items\":{"
				+ "\"a\":{\"type\":\"abslabel\",\"id\":\"w\",\"left\":0,\"top\":0,\"width\":100,\"height\":20,\"field\":\"name\"}}}}");
		ViewHelper.updateField(vid, data("{\"name\":\"Dan\"}"));
		assertEquals("Dan", ViewHelper.getCreator(vid, "w").getLabel());
		// a linear container keeps its relative parent's params through a resize, so the parent lays out
		build("{\"l\":{\"type\":\"abslinear\",\"id\":\"w\"," + BOX + ",\"items\":{}}}");
		// Resize and the parent's measure must run without failing for a linear container; nothing
		// else is asserted.
		ViewHelper.onResize(vid);
		parent.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));

		// The tbcell value row in the list item below refers to this node in screen.
		screen.node("row").set("width", "360");
		screen.node("row").set("height", "40");
		IViewCreator list = build("{\"a\":{\"type\":\"absrecyclist\",\"id\":\"w\"," + BOX + ",\"tbcell\":\"row\"}}");
		// Each child of rows becomes one list item, so two records give a count of 2.
		ViewHelper.updateField(vid, data("{\"rows\":{\"r1\":{\"n\":\"1\"},\"r2\":{\"n\":\"2\"}}}"));
		assertEquals(2, ((RecyclerView) list.getView()).getAdapter().getItemCount());

		// every widget type the app's own forms (widget.<group>.<form>, from assets) name has a creator
		TreeNode widgets = UtilsApp.gsAppCfg().node("widget");
		// Counts the checked forms so that an empty or missing widget config cannot pass
		// unnoticed.
		int forms = 0;
		for (String group : widgets.enumerator(-1)) {
			if (group.equals("root"))		// the frame (tab bar), not a form
				continue;
			for (String form : widgets.node(group).enumerator(-1)) {
				if (widgets.node(group).node(form).has("items")) {
					assertTypesHaveCreators(widgets.node(group).node(form).node("items"), group + "." + form);
					forms++;
				}
			}
		}
		assertTrue(forms >= 5);
	}

	static void assertTypesHaveCreators(TreeNode items, String path) {
		// Walks every item, and through nested items every child, asking ViewHelper for a creator
		// of its type; the failure message names the item's path and type.
		for (String key : items.enumerator(-1)) {
			TreeNode item = items.node(key);
			assertNotNull(path + "." + key + " " + item.get("type"), ViewHelper.newViewCreator(item.get("type"), item));
			if (item.has("items"))
				assertTypesHaveCreators(item.node("items"), path + "." + key);
		}
	}

	@Test
	public void webViewLoadsItsUrl() {
		IViewCreator web = build("{\"a\":{\"type\":\"absweb\",\"id\":\"w\"," + BOX + ",\"url\":\"file:///android_asset/a.html\",\"field\":\"url\"}}");
		// The url from the config is loaded at build, and a new field value loads the new url.
		assertEquals("file:///android_asset/a.html", shadowOf((WebView) web.getView()).getLastLoadedUrl());
		ViewHelper.updateField(vid, data("{\"url\":\"file:///android_asset/b.html\"}"));
		assertEquals("file:///android_asset/b.html", shadowOf((WebView) web.getView()).getLastLoadedUrl());
	}
}
