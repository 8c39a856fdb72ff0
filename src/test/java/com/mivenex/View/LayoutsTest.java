package com.mivenex.View;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.mivenex.jbs.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Every layout the code inflates inflates, and holds the views its code looks up, of the types
 * the code casts them to.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

	Activity act;

	@Before
	public void setUp() {
		act = Robolectric.buildActivity(Activity.class).setup().get();
	}

	View inflate(int layout) {
		View v = act.getLayoutInflater().inflate(layout, null);
		assertNotNull(v);
		return v;
	}

	/** pairs of view id and the class the code casts it to */
	static void has(View root, Object... idType) {
		for (int i = 0; i < idType.length; i += 2) {
			View v = root.findViewById((Integer) idType[i]);
			Class<?> type = (Class<?>) idType[i + 1];
			assertNotNull(root.getResources().getResourceEntryName((Integer) idType[i]), v);
			assertTrue(root.getResources().getResourceEntryName((Integer) idType[i]) + " is " + type.getSimpleName(),
					type.isInstance(v));
		}
	}

	static final Object[] MAIN = {
			R.id.root, RelativeLayout.class, R.id.main, MyRelativeLayout.class,
			R.id.layout0, TabRelativeLayout.class, R.id.layout1, TabRelativeLayout.class,
			R.id.layout2, TabRelativeLayout.class, R.id.layout3, TabRelativeLayout.class,
			R.id.layout4, TabRelativeLayout.class, R.id.layout5, TabRelativeLayout.class,
			R.id.login, RelativeLayout.class, R.id.pop, RelativeLayout.class, R.id.tips, MyRelativeLayout.class,
			R.id.tabbg, RelativeLayout.class, R.id.map, View.class,
			R.id.pushctl0, MyRelativeLayout.class, R.id.pushctl1, MyRelativeLayout.class,
			R.id.main_bg, MyRelativeLayout.class, R.id.main_fg, MyRelativeLayout.class};

	@Test
	public void screens() {
		has(inflate(R.layout.fragment_loading), R.id.root, RelativeLayout.class, R.id.layout, MyRelativeLayout.class,
				R.id.imageView1, ImageView.class, R.id.img2, ImageView.class, R.id.top, ImageView.class);
		has(inflate(R.layout.fragment_main_tab), MAIN);
		has(inflate(R.layout.fragment_main_tab), R.id.tabbar, MyRelativeLayout.class);
		has(inflate(R.layout.fragment_main), MAIN);
		has(inflate(R.layout.fragment_push), R.id.root, RelativeLayout.class, R.id.main, MyRelativeLayout.class,
				R.id.login, RelativeLayout.class, R.id.pop, RelativeLayout.class, R.id.tips, MyRelativeLayout.class,
				R.id.map, View.class, R.id.pushctl0, MyRelativeLayout.class);
		has(inflate(R.layout.fragment_form_pop), R.id.root, RelativeLayout.class, R.id.layout, MyRelativeLayout.class);
		has(inflate(R.layout.fragment_login_pattern), R.id.title_bar, TitleBarView.class,
				R.id.lpv_lock, LockPatternView.class, R.id.ver, TextView.class, R.id.login, Button.class,
				R.id.plogin_top_img, ImageView.class, R.id.lroot, RelativeLayout.class);
		has(inflate(R.layout.fragment_map_history), R.id.title_bar, TitleBarView.class, R.id.root, RelativeLayout.class,
				R.id.frame, MyRelativeLayout.class, R.id.list, MyRelativeLayout.class);
		has(inflate(R.layout.fragment_map_track_flow), R.id.title_bar, TitleBarView.class,
				R.id.root, RelativeLayout.class, R.id.frame, MyRelativeLayout.class);
		has(inflate(R.layout.fragment_map_gaoge), R.id.map, com.amap.api.maps.MapView.class);
		has(inflate(R.layout.fragment_map_google), R.id.map, View.class);
		has(inflate(R.layout.fragment_map_huawei), R.id.map, View.class);
	}

	@Test
	public void listsAndRows() {
		has(inflate(R.layout.fragment_table_panel), R.id.layout, MyRelativeLayout.class);
		has(inflate(R.layout.fragment_vecl_list), R.id.title_bar, TitleBarView.class, R.id.vecl_list, ListView.class,
				R.id.text, EditText.class, R.id.image, ImageView.class, R.id.query, Button.class,
				R.id.all, Button.class, R.id.onl, Button.class, R.id.ofl, Button.class, R.id.idle, Button.class,
				R.id.vecl_list_lay, RelativeLayout.class, R.id.calc, LinearLayout.class);
		has(inflate(R.layout.fragment_vecl_list_item), R.id.image, ImageView.class, R.id.layout, RelativeLayout.class,
				R.id.info1, TextView.class, R.id.info2, TextView.class, R.id.st1, TextView.class, R.id.st2, TextView.class);
		has(inflate(R.layout.listitem_device), R.id.device_address, TextView.class, R.id.device_name, TextView.class,
				R.id.textView1, TextView.class, R.id.textView2, TextView.class);
	}

	@Test
	public void widgets() {
		has(inflate(R.layout.layout_tab_sliding), R.id.tl_1, com.flyco.tablayout.SlidingTabLayout.class);
		View cal = inflate(R.layout.calendar_main);
		assertTrue(cal instanceof MyRelativeLayout);
		has(cal, R.id.calendarLayout, com.haibin.calendarview.CalendarLayout.class,
				R.id.calendarView, com.haibin.calendarview.CalendarView.class,
				R.id.nestedScrollView, NestedScrollView.class);
		assertTrue(inflate(R.layout.widget_slider) instanceof SeekBar);
		has(inflate(R.layout.auth_scancode_view), R.id.scan, ImageView.class);
	}

	static final Object[] DIALOG = {R.id.dialog_view, RelativeLayout.class, R.id.title_layout, RelativeLayout.class,
			R.id.title, TextView.class, R.id.msg, TextView.class, R.id.LinearLayoutx_line, View.class};

	@Test
	public void dialogs() {
		View alert = inflate(R.layout.dialog_alert);
		has(alert, DIALOG);
		has(alert, R.id.ok, Button.class);

		View c1 = inflate(R.layout.dialog_confirm);
		has(c1, DIALOG);
		has(c1, R.id.ok, Button.class, R.id.cancel, Button.class, R.id.LinearLayoutx_line2, View.class,
				R.id.info, RelativeLayout.class);
		assertNull(c1.findViewById(R.id.btn1));		// the code falls back to ok only without btn1

		View c2 = inflate(R.layout.dialog_confirm2);
		has(c2, DIALOG);
		has(c2, R.id.btn1, Button.class, R.id.btn2, Button.class, R.id.cancel, Button.class,
				R.id.LinearLayoutx_line2, View.class);

		View c3 = inflate(R.layout.dialog_confirm3);
		has(c3, DIALOG);
		has(c3, R.id.btn1, Button.class, R.id.btn2, Button.class, R.id.btn3, Button.class, R.id.cancel, Button.class,
				R.id.LinearLayoutx_line2, View.class);

		has(inflate(R.layout.dialog_empty), R.id.dialog_view, RelativeLayout.class, R.id.context_layout, RelativeLayout.class);
		has(inflate(R.layout.dialog_input), R.id.dialog_view, RelativeLayout.class, R.id.ok, Button.class,
				R.id.cancel, Button.class, R.id.label, TextView.class, R.id.unit, TextView.class,
				R.id.title, TextView.class, R.id.editText, EditText.class);
		has(inflate(R.layout.dialog_privacy), R.id.dialog_view, RelativeLayout.class, R.id.ok, Button.class,
				R.id.cancel, Button.class, R.id.webview, WebView.class);
	}
}
