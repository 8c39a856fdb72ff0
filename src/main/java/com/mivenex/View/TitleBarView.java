package com.mivenex.View;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigController;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.jbs.R;

/**
 * A screen's title bar: a back button on the left, the title in the middle and, on the right, an
 * image button and a text button (both hidden until asked for). initView places them in the bar's
 * rect; when the bar is taller than the rect (full screen, the status bar above) they sit at its
 * bottom. setConfig reads the screen's "titlebar.*" config:
 *   title (lang key; else the screen config's own "title"), color (text colour),
 *   background.color / background.image,
 *   left.visibile ("0" hides), left.action (run on tap instead of the screen's back handling),
 *   right.visibile ("1" shows), right.image / right.image_sel, right.text (lang key), right.action,
 *   field (refreshData shows that field of the device as the title).
 */
public class TitleBarView extends RelativeLayout {

	public int _il = 0, _it = 0, _iw = 0, _ih = 0;
	public int _title_height = 0;		// 标题栏总高度 (含状态栏)
	public int _vid = -1;				// 所属控制器的视图id
	public TreeNode _widget;			// 所属控制器的功能模板
	public View _btnRight;				// 右侧图片按钮

	protected TextView _btnLeft;
	protected TextView _txtTitle;
	protected TextView _txtRight;
	protected TreeNode _cfg;
	protected ConfigController _ctrl;

	public TitleBarView(Context context) {
		super(context);
		init();
	}

	public TitleBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	protected void init() {
		setBackgroundColor(getResources().getColor(R.color.hp_blue));

		_btnLeft = newText(getContext().getString(R.string.title_back));
		_btnLeft.setBackgroundResource(R.drawable.transparent);
		_txtTitle = newText("");
		_txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		_txtTitle.setSingleLine(true);
		TextView right = newText("");
		right.setVisibility(View.GONE);
		_btnRight = right;
		_txtRight = newText("");
		_txtRight.setVisibility(View.GONE);

		addView(_txtTitle);
		addView(_btnLeft);
		addView(_btnRight);
		addView(_txtRight);
	}

	private TextView newText(String text) {
		TextView tv = new TextView(getContext());
		tv.setText(text);
		tv.setTextColor(Color.WHITE);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		tv.setGravity(Gravity.CENTER);
		return tv;
	}

	/**
	 * Places the buttons and the title in rect (x, width and bar height); square buttons of the
	 * bar's height, text buttons twice as wide.
	 */
	public void initView(Rect rect) {
		int h = rect.height();
		int w = rect.width();
		int top = rect.top;
		ViewGroup.LayoutParams self = getLayoutParams();
		if (self != null && self.height > h)
			top += self.height - h;

		place(_btnLeft, rect.left, top, h * 2, h);
		place(_txtTitle, rect.left + h * 2, top, Math.max(0, w - h * 4), h);
		place(_btnRight, rect.left + w - h, top, h, h);
		place(_txtRight, rect.left + w - h * 2, top, h * 2, h);
	}

	public void reinitView(Rect rect) {
		initView(rect);
	}

	private static void place(View v, int left, int top, int width, int height) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
		lp.leftMargin = left;
		lp.topMargin = top;
		v.setLayoutParams(lp);
	}

	public TitleBarView setTitleText(String text) {
		_txtTitle.setText(text);
		return this;
	}

	/**
	 * Visibility of the back button, the title, the right image button and the right text.
	 */
	public void setCommonTitle(int left, int title, int right, int rightText) {
		_btnLeft.setVisibility(left);
		_txtTitle.setVisibility(title);
		_btnRight.setVisibility(right);
		_txtRight.setVisibility(rightText);
	}

	public void setBtnLeftOnclickListener(View.OnClickListener listener) {
		_btnLeft.setOnClickListener(listener);
	}

	public void setBtnRightOnclickListener(View.OnClickListener listener) {
		_btnRight.setOnClickListener(listener);
		_txtRight.setOnClickListener(listener);
	}

	/**
	 * The right image button's picture, and the one it shows while pressed.
	 */
	public void setRightImage(String normal, String selected) {
		StateListDrawable sd = new StateListDrawable();
		if (!selected.isEmpty())
			sd.addState(new int[]{android.R.attr.state_pressed}, ImageLoader.getDrawable(getContext(), selected));
		if (!normal.isEmpty())
			sd.addState(new int[]{}, ImageLoader.getDrawable(getContext(), normal));
		_btnRight.setBackground(sd);
		_btnRight.setVisibility(View.VISIBLE);
	}

	public void setConfig(ConfigController ctrl, TreeNode cfg) {
		_ctrl = ctrl;
		_cfg = cfg;
		TreeNode tb = cfg.node("titlebar");

		if (tb.has("title"))
			setTitleText(Lang.get(tb, "title"));
		else if (cfg.has("title"))
			setTitleText(Lang.get(cfg, "title"));
		if (!tb.get("color").isEmpty()) {
			int clr = DensityUtil.getArgb(tb.get("color"));
			_btnLeft.setTextColor(clr);
			_txtTitle.setTextColor(clr);
			_txtRight.setTextColor(clr);
		}
		if (!tb.get("background.image").isEmpty())
			setBackground(ImageLoader.getDrawable(getContext(), tb.get("background.image")));
		else if (!tb.get("background.color").isEmpty())
			setBackgroundColor(DensityUtil.getArgb(tb.get("background.color")));

		if (tb.get("left.visibile").equals("0"))
			_btnLeft.setVisibility(View.GONE);
		else if (tb.get("left.visibile").equals("1"))
			_btnLeft.setVisibility(View.VISIBLE);
		if (tb.has("left.action"))
			setBtnLeftOnclickListener(actionClick(tb.node("left")));

		if (tb.get("right.visibile").equals("1")) {
			if (!tb.get("right.image").isEmpty())
				setRightImage(tb.get("right.image"), tb.get("right.image_sel"));
			if (tb.has("right.text")) {
				_txtRight.setText(Lang.get(tb, "right.text"));
				_txtRight.setVisibility(View.VISIBLE);
			}
			if (tb.has("right.action"))
				setBtnRightOnclickListener(actionClick(tb.node("right")));
		}
	}

	private View.OnClickListener actionClick(final TreeNode node) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CmdHelper.viewAction(_vid, _widget, node, null, _ctrl != null ? _ctrl._trans : "");
			}
		};
	}

	/**
	 * Shows the device's "titlebar.field" value as the title, when the config names one.
	 */
	public void refreshData(TreeNode dev) {
		if (_cfg == null || dev == null)
			return;
		String field = _cfg.get("titlebar.field");
		if (!field.isEmpty() && !dev.get(field).isEmpty())
			setTitleText(dev.get(field));
	}
}
