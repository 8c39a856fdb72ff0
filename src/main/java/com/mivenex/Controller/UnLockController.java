/*
 * Runs a lock-pattern screen that verifies the stored pattern, sets a new one, or resets an
 * existing one. viewDidLoad picks a config node from a one-shot "drawlock.mode" swap flag or from
 * the current mode, then builds the views through findView and initTitleView. It then applies the
 * check or set layout and fixes _mode. Each finished drawing reaches onPatternDetected, which
 * branches on _mode and moves through the draws using _step, keeping the first entry in _pwd and
 * the confirmation in _npwd. findView must run before the other view methods because it assigns
 * _titleView.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.Utils;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.LockPatternUtils;
import com.mivenex.View.LockPatternView;
import com.mivenex.View.TitleBarView;
import com.mivenex.export.UtilsDialog;
import com.mivenex.jbs.R;

import java.util.List;

public class UnLockController extends ConfigController {

	public static final String MODE = "mode";
	/**
	 * viewDidLoad compares these against UtilsField.getMode(_cfg); any other mode value leads to
	 * the check screen.
	 */
	public static final String MODE_SET = "set";
	public static final String MODE_CHK = "chk";
	public static final String MODE_RESET = "reset";
	/**
	 * 1 means check, 0 means set and 2 means reset; viewDidLoad starts at 1 and onPatternDetected
	 * branches on this value.
	 */
	private int _mode;

	private View _baseView;
	private LockPatternView _lock;
	private Button _login;
	private ImageView _topimg;
	private RelativeLayout _root;
	private TextView _ver;
	private LockPatternUtils _lutil = new LockPatternUtils();
	private String _pwd;
	private String _npwd;
	/**
	 * In set mode 0 is the first draw and 1 the confirmation; in reset mode 0 verifies the current
	 * pattern, 1 is the first new draw and 2 the confirmation. A mismatch returns it to 0.
	 */
	private int _step = 0;
	/**
	 * Counts failed check attempts; on the fifth failure the stored pattern is cleared and the
	 * login screen is shown.
	 */
	private int _retury = 0;

	private Context _context;

	public UnLockController(Context context) {
		super(context);
		_context = context;
	}

	@Override
	public String getName() {
		return getClass().getSimpleName();
	}

	@Override
	protected void findView() {

		// The view is inflated with no parent, and addView at the end of this method attaches it
		// sized to the activity width and app height.
		_baseView = ConfigActivity
				.topActivity()
				.getLayoutInflater()
				.inflate(R.layout.fragment_login_pattern, null);
		_titleView = (TitleBarView) _baseView.findViewById(R.id.title_bar);
		_lock = (LockPatternView) _baseView.findViewById(R.id.lpv_lock);
		_ver = (TextView) _baseView.findViewById(R.id.ver);
		_login = (Button) _baseView.findViewById(R.id.login);
		_topimg = (ImageView) _baseView.findViewById(R.id.plogin_top_img);
		_root = (RelativeLayout) _baseView.findViewById(R.id.lroot);
		_login.setText(Lang.get("lang.usr.info.change"));

		_lock.setOnPatternListener(pattern);

		String topimg = _vcfg.get("top.image");
		float topw = _vcfg.getFloat("top.width");
		float toph = _vcfg.getFloat("top.rate");
		// The top image is drawn only when configured: its width is a fraction of the screen, its
		// height is that width times the rate, and it is centred. For example, a width of 1080
		// with top.width 0.5 and top.rate 0.4 gives 540 by 216 with a left margin of 270.
		if (!topimg.isEmpty()) {
			_topimg.setImageBitmap(ImageLoader.getBitmap(getContext(), topimg));
			_topimg.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams rs = (RelativeLayout.LayoutParams) _topimg.getLayoutParams();
			rs.width = (int) (ConfigActivity._width * topw);
			rs.height = (int) (rs.width * toph);
			rs.leftMargin = (ConfigActivity._width - rs.width) / 2;
			_topimg.setLayoutParams(rs);
		}

		RelativeLayout.LayoutParams pr = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		pr.leftMargin = 0;
		pr.topMargin = 0;
		pr.width = ConfigActivity._width;
		pr.height = ConfigActivity.appheight();

		addView(_baseView, pr);

		_ver.setText("V" + Distribute.getAppVersion());
		setClickable(true);
	}

	private void initTitleView() {

		Rect rect = new Rect();
		int totalHeight = (int) getResources().getDimension(
				R.dimen.main_title_bar_height);
		// The configured height is in dp, so it is converted to px, and it is used only when
		// taller than the dimension resource.
		if (_cfg.has("titlebar.layout.height")) {
			int Height = _cfg.getInt("titlebar.layout.height");
			Height = DensityUtil.dip2px(getContext(), Height);
			if (Height > totalHeight) {
				totalHeight = Height;
			}
		}

		RelativeLayout.LayoutParams rs = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		// In full screen the bar's height adds the status-bar offset _sttop, while the rect passed
		// to initView keeps only totalHeight.
		if (ScreenUtil.showFullScreen()) {
			rs.leftMargin = 0;
			rs.topMargin = 0;
			rs.width = ConfigActivity._width;
			rs.height = ConfigActivity._sttop + totalHeight;
		} else {
			rs.leftMargin = 0;
			rs.topMargin = 0;
			rs.width = ConfigActivity._width;
			rs.height = totalHeight;
		}
		_titleView.setLayoutParams(rs);
		rect.left = 0;
		rect.top = 0;
		rect.right = ConfigActivity._width;
		rect.bottom = totalHeight;
		_titleView.initView(rect);
		_titleView.setCommonTitle(View.GONE, View.VISIBLE, View.GONE,
				View.GONE);
	}

	/**
	 * Only the check layout wires the login button, which leads to the login controller.
	 */
	protected void loadCheckView() {
		_titleView.setCommonTitle(View.GONE, View.VISIBLE, View.GONE,
				View.GONE);
		_titleView.setTitleText(Lang.get("lang.usr.pattern.title_pattern_check"));
		_login.setOnClickListener(login);
		_ver.setText("V" + Distribute.getAppVersion());
	}

	protected void loadSetView() {
		// Set and reset hide the login button and show the title bar's left button, which pops
		// this controller.
		_login.setVisibility(View.GONE);
		_ver.setVisibility(View.VISIBLE);
		_titleView.setCommonTitle(View.VISIBLE, View.VISIBLE, View.GONE,
				View.GONE);
		_titleView.setTitleText(Lang.get("lang.usr.pattern.title_pattern_set"));
		_titleView.setBtnLeftOnclickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ControllerHelper.popControler(true);
			}
		});
	}

	public void initView() {
		_titleView.setConfig(this, _vcfg);
		// initView runs after loadCheckView or loadSetView, so in set and reset modes this
		// replaces the title chosen there with the step-one title.
		if (_mode != 1) {
			_titleView
					.setTitleText(Lang.get("lang.usr.pattern.set_step1_title"));
		}
		String bg = "";
		// The controller's own node is tried first, then the app-wide login root; an empty image
		// path leaves the layout's background. setBackgroundResource(0) clears the resource before
		// the drawable is applied.
		if (_vcfg.has("background")) {
			bg = _vcfg.get("background.image");
			if (!bg.isEmpty()) {
				_root.setBackgroundResource(0);
				_root.setBackground(ImageLoader.getDrawable(
						ConfigActivity.topActivity(), bg));
			}
		} else if (UtilsApp.gsAppCfg().has("widget.root.login")) {
			bg = UtilsApp.gsAppCfg()
					.node("widget.root.login")
					.get("background.image");
			if (!bg.isEmpty()) {
				_root.setBackgroundResource(0);
				_root.setBackground(ImageLoader.getDrawable(
						ConfigActivity.topActivity(), bg));
			}
		}
	}

	private View.OnClickListener login = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ControllerHelper.showLogin("LoginController");
		}
	};

	@Override
	public void viewDidLoad() {
		_mode = 1;
		// The swap flag is cleared as soon as it is read, so a later load falls to the last
		// branch. That branch keeps the current _cfg only when its mode is set, and otherwise uses
		// the check node.
		if (UtilsApp.gsSwap().get("drawlock.mode")
				.equals("set")) {
			UtilsApp.gsSwap().set("drawlock.mode", "");
			_cfg = _vcfg = UtilsApp.gsAppCfg().node(
					"widget.model.drawlockset");
		} else if (UtilsApp.gsSwap().get("drawlock.mode")
				.equals("check")) {
			UtilsApp.gsSwap().set("drawlock.mode", "");
			_cfg = _vcfg = UtilsApp.gsAppCfg().node(
					"widget.model.drawlockcheck");
		} else if (UtilsApp.gsSwap().get("drawlock.mode")
				.equals("reset")) {
			UtilsApp.gsSwap().set("drawlock.mode", "");
			_cfg = _vcfg = UtilsApp.gsAppCfg().node(
					"widget.model.drawlockreset");
		} else {
			if(_cfg != null){
				if(!UtilsField.getMode(_cfg).equals(MODE_SET)){
					_cfg = _vcfg = UtilsApp.gsAppCfg().node(
							"widget.model.drawlockcheck");
				}
			}else{
				_cfg = _vcfg = UtilsApp.gsAppCfg().node(
						"widget.model.drawlockcheck");
			}
		}
		// findView assigns _titleView, which initTitleView and the layout methods below depend on.
		findView();
		initTitleView();
		
		if(_cfg != null){
			if(UtilsField.getMode(_cfg).equals(MODE_SET)){
				loadSetView();
				_mode = 0;
			}else if(UtilsField.getMode(_cfg).equals(MODE_RESET)){
				loadSetView();
				_mode = 2;
			}else{
				loadCheckView();
			}
		}else{
			loadCheckView();
		}
		UtilsDialog.hideWaiting();
		initView();
		loadTitleLabel();
		// After two seconds, the permission check is posted to the top activity's UI thread.
		_hp.postDelayed(new Runnable() {

			@Override
			public void run() {
				ConfigActivity.topActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Utils.checkPermission();
					}
				});
			}
		}, 2000);
	}

	void loadTitleLabel() {
	}

	@Override
	public void viewDidUnload() {
	}

	@Override
	public void viewDidAppear() {
	}

	LockPatternView.OnPatternListener pattern = new LockPatternView.OnPatternListener() {

		@Override
		public void onPatternStart() {
		}

		@Override
		public void onPatternCleared() {
		}

		@Override
		public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
		}

		@Override
		public void onPatternDetected(List<LockPatternView.Cell> pattern) {
			// A pattern whose string form is shorter than four characters is rejected with a
			// toast, without advancing _step or counting a retry.
			int length = LockPatternUtils.patternToString(pattern).length();
			if (length < 4) {
				ToastUtil.makeText(
						_context,
						Lang.get("lang.usr.pattern.set_step_less"),
						Toast.LENGTH_SHORT, -1);
				return;
			}
			if (_mode == 1) {

				// A result of 0 is a match and 1 is a wrong pattern; any other result shows the
				// generic error and does not count toward the retry limit.
				int pr = _lutil.checkPattern(pattern);
				if (pr == 0) {
					_lock.clearPattern();
					// The login flag is set and saved before the main screen is shown.
					UtilsField.setLogin(1);
					UtilsField.save();
					ConfigActivity.topActivity().showMain();
				} else if (pr == 1) {
					_lock.setDisplayMode(LockPatternView.DisplayMode.Wrong);
					_retury++;
					// After the first failure the toast reports 4 attempts left (5 - 1); the fifth
					// failure clears the stored pattern and goes to login instead of showing a
					// toast.
					if (_retury >= 5) {
						UtilsField.setPattern("");
						ControllerHelper.showLogin("LoginController");
						return;
					}
					String msg = String.format(
							Lang.get("lang.usr.pattern.retry"), 5 - _retury);
					ToastUtil.makeText(_context, msg, Toast.LENGTH_SHORT, -1);
				} else {
					_lock.clearPattern();
					ToastUtil.makeText(
							_context,
							Lang.get("lang.usr.pattern.error"),
							Toast.LENGTH_SHORT, -1);
				}
			} else if (_mode == 2) {
				// Reset first requires the current pattern. A match only sets _step to 1, with no
				// toast and no clear; a mismatch clears the grid and keeps step 0.
				if (_step == 0) {
					// 先检查手势密码是否正确
					if (_lutil.checkPattern(pattern) == 0) {
						_step = 1;
					} else {
						_lock.clearPattern();
						ToastUtil.makeText(
								_context,
								Lang.get("lang.usr.pattern.error"),
								Toast.LENGTH_SHORT, -1);
					}
				} else if (_step == 1) {
					// The first new drawing is kept and the grid cleared so the user can draw it
					// again to confirm.
					_pwd = LockPatternUtils.patternToString(pattern);
					_titleView.setTitleText(Lang
							.get("lang.usr.pattern.set_step3_title"));
					ToastUtil.makeText(
							_context,
							Lang.get("lang.usr.pattern.title_pattern_times"),
							Toast.LENGTH_SHORT, -1);
					_lock.clearPattern();
					_step = 2;
				} else {
					_npwd = LockPatternUtils.patternToString(pattern);
					// The two new drawings must match exactly as strings; only then is the pattern
					// saved and the main screen shown.
					if (_pwd.compareTo(_npwd) == 0) {
						ToastUtil
								.makeText(
										_context,
										Lang.get("lang.usr.pattern.title_register_success"),
										Toast.LENGTH_SHORT, -1);
						_lutil.saveLockPattern(_pwd);
						_lock.clearPattern();
						UtilsField.setLogin(1);
						ConfigActivity.topActivity().showMain();
					} else {
						_titleView
								.setTitleText(Lang
										.get("lang.usr.pattern.title_pattern_notfit"));
						ToastUtil
								.makeText(
										_context,
										Lang.get("lang.usr.pattern.title_pattern_notfit"),
										Toast.LENGTH_SHORT, -1);
						_lock.clearPattern();
						// Returning to step 0 means the user must draw the current pattern again
						// before entering a new one.
						_step = 0;
					}
				}
			} else {
				// Set mode needs only two draws, the entry and its confirmation, with no check of
				// an existing pattern.
				if (_step == 0) {
					_pwd = LockPatternUtils.patternToString(pattern);
					_titleView.setTitleText(Lang
							.get("lang.usr.pattern.set_step3_title"));
					ToastUtil.makeText(
							_context,
							Lang.get("lang.usr.pattern.title_pattern_times"),
							Toast.LENGTH_SHORT, -1);
					_lock.clearPattern();
					_step = 1;
				} else {
					_npwd = LockPatternUtils.patternToString(pattern);
					if (_pwd.compareTo(_npwd) == 0) {
						ToastUtil
								.makeText(
										_context,
										Lang.get("lang.usr.pattern.title_register_success"),
										Toast.LENGTH_SHORT, -1);
						_lutil.saveLockPattern(_pwd);
						_lock.clearPattern();
						// After saving, touchid is turned off and drawpwd on, both persisted
						// through saveConfig, before this controller is popped.
						UtilsField.config().set("touchid", "0");
						UtilsField.config().set("drawpwd", "1");
						UtilsField.saveConfig();
						ControllerHelper.popControler(true);
					} else {
						_titleView
								.setTitleText(Lang
										.get("lang.usr.pattern.title_pattern_notfit"));
						ToastUtil
								.makeText(
										_context,
										Lang.get("lang.usr.pattern.title_pattern_notfit"),
										Toast.LENGTH_SHORT, -1);
						_lock.clearPattern();
						_step = 0;
					}
				}
			}
		}
	};
	/**
	 * Tied to the main looper, so the delayed task in viewDidLoad runs on the main thread.
	 */
	Handler _hp = new Handler(Looper.getMainLooper());
}
