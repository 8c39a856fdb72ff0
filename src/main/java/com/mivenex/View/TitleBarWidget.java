package com.mivenex.View;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ConfigController;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.jbs.R;

/**
 * A title bar drawn from a config widget (the app-config path in "titlebar.widget", or in
 * "widget" of a linked title config) instead of the fixed buttons. Its height is the widget's
 * height scaled to the screen width. The widget's views with id "left", "title" and "right" take
 * the back listener, the title text and the right listener.
 */
public class TitleBarWidget extends TitleBarView {

	protected TreeNode _wcfg;			// 标题栏组件配置
	protected int _wvid = -1;			// 组件视图id

	public TitleBarWidget(Context context, TreeNode cfg) {
		super(context);
		String path = cfg.get("titlebar.widget");
		if (path.isEmpty())
			path = cfg.get("widget");
		_wcfg = UtilsApp.gsAppCfg().node(path);

		_iw = ConfigActivity._width;
		_it = 0;
		_il = 0;
		if (_wcfg.getFloat("width") > 0)
			_ih = (int) (_iw * _wcfg.getFloat("height") / _wcfg.getFloat("width"));
		else
			_ih = (int) getResources().getDimension(R.dimen.fragment_title_head);
		_title_height = ScreenUtil.showFullScreen() ? ConfigActivity._sttop + _ih : _ih;
	}

	@Override
	protected void init() {
		// no fixed buttons: the widget draws the bar
		setBackgroundResource(R.drawable.transparent);
	}

	@Override
	public void initView(Rect rect) {
		removeAllViews();
		MyRelativeLayout lay = new MyRelativeLayout(getContext());
		lay._iw = rect.width();
		lay._ih = rect.height();
		lay._vw = _wcfg.getFloat("width") > 0 ? _wcfg.getFloat("width") : rect.width();
		lay._vh = _wcfg.getFloat("height") > 0 ? _wcfg.getFloat("height") : rect.height();
		lay._title_height = 0;
		if (_ctrl != null)
			lay._trans = _ctrl._trans;
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(rect.width(), rect.height());
		lp.leftMargin = rect.left;
		lp.topMargin = rect.top + (_title_height > _ih ? _title_height - _ih : 0);
		addView(lay, lp);
		_wvid = ViewHelper.create(UtilsApp.gsAppCfg(), _wcfg, lay, new Rect(0, 0, lay._iw, lay._ih));
		_btnRight = part("right");
	}

	private View part(String id) {
		if (_wvid < 0)
			return null;
		IViewCreator vc = ViewHelper.getCreator(_wvid, id);
		return vc != null ? vc.getView() : null;
	}

	@Override
	public TitleBarView setTitleText(String text) {
		View v = part("title");
		if (v instanceof TextView)
			((TextView) v).setText(text);
		return this;
	}

	@Override
	public void setCommonTitle(int left, int title, int right, int rightText) {
		View v = part("left");
		if (v != null)
			v.setVisibility(left);
		if ((v = part("title")) != null)
			v.setVisibility(title);
		if (_btnRight != null)
			_btnRight.setVisibility(right);
	}

	@Override
	public void setBtnLeftOnclickListener(View.OnClickListener listener) {
		View v = part("left");
		if (v != null)
			v.setOnClickListener(listener);
	}

	@Override
	public void setBtnRightOnclickListener(View.OnClickListener listener) {
		if (_btnRight != null)
			_btnRight.setOnClickListener(listener);
	}

	@Override
	public void setRightImage(String normal, String selected) {
		if (_btnRight instanceof LImageView)
			((LImageView) _btnRight).setImage(normal);
	}

	@Override
	public void setConfig(ConfigController ctrl, TreeNode cfg) {
		_ctrl = ctrl;
		_cfg = cfg;
		if (_wvid >= 0)
			ViewHelper.setTrans(_wvid, ctrl._trans);
	}

	/**
	 * The widget's fields follow the device.
	 */
	@Override
	public void refreshData(TreeNode dev) {
		if (_wvid >= 0 && dev != null)
			ViewHelper.updateField(_wvid, dev);
	}
}
