/*
 * Builds and runs the app's main screen from the app configuration tree: a tab bar with one
 * ConfigController per tab, optional background, foreground and push layers, and a left drawer.
 * doReshowMain turns the role, device role or type, language and tid into a key and rebuilds only
 * when that key changes, choosing the tab config into the static _tcfg before initMain inflates
 * the layout and initTabView creates the tabs. The tab controllers, their host layouts and their
 * tab items share one index across _ctls, _used and _tabs, and setTabItem and onFling switch the
 * visible one through _cursel. onResize repositions every layer whenever window insets change.
 * Lifecycle callbacks start and stop device queries, wake-up and speech, and the back key walks a
 * fixed chain of checks before the app exits.
 */
package com.mivenex.Activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.collection.ArrayMap;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mivenex.Cmd.ActionMngInput;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.SendAction;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ConfigController;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.StatusBarUtils;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.Utils;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TabRelativeLayout;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.export.NetStateChangeReceiver;
import com.mivenex.export.UtilsDialog;
import com.mivenex.export.UtilsVar;
import com.mivenex.jbs.R;
import com.mivenex.push.PushUtils;
import com.mivenex.speech.SpeechRecognizer;
import com.yarolegovich.slidingrootnav.SlidingRootNav;
import com.yarolegovich.slidingrootnav.SlidingRootNavBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends ConfigActivity {

    public static final int UPDATE_SEEKBAR = 0;
    public static final int HIDDEN_SEEKBAR = 1;
    public static final int UPDATE_QOSMESS = 2;
    public static final int UPADTE_QOSVIEW = 3;

    /**
     * Tab bar configuration chosen by doReshowMain; it is static, so it outlives a single instance
     * and is read by initMain, initTabView and onResize.
     */
    private static TreeNode _tcfg = new TreeNode();
    /**
     * Widget config of the left drawer, taken from _widget under the name in
     * application.window.drawer.
     */
    private static TreeNode _lmcfg = new TreeNode();
    private static TreeNode _rmcfg = new TreeNode();
	private static IViewCreator _callView;

	private static MyRelativeLayout _layout;
	public static Bundle _savedInstanceState;
	
	/**
	 * Tab entries by key: tabitem entries use 0, 1, 2 and so on, matching their index in _ctls and
	 * _used; voice and button entries share key -1; tabbtn entries take -2, -3 and further down.
	 */
	private static Map<Integer, TabItem> _tabs = new ArrayMap<>();
    /**
     * Tab controllers in creation order; index i here is the same tab as _used.get(i) and _tabs
     * key i.
     */
    private static List<ConfigController> _ctls = new ArrayList<>();
	/**
	 * Index of the visible tab, or -1 when none is shown; it is static and init does not reset it,
	 * so a rebuild without a tabidx setting tries the previous index again.
	 */
	private static int _cursel = -1; 
	
	MyRelativeLayout _menuLeft;
	SlidingRootNav sidingNav;
	public boolean _inited = false;
	/**
	 * View id of the drawer widget; 0 means there is no drawer view, and each refresh of drawer
	 * fields first checks that it is above 0.
	 */
	public int _lvid = 0;
    /**
     * Set when a voice tab item or a positive initvoice exists; onPause then releases the speech
     * recognizer.
     */
    public boolean _voice = false;
	
	private int _clrNor;
	private int _clrSel;
	private ImageView _imgLoading;
	private ImageView _imgTop;
	private ImageView _imgBottom;

	/**
	 * Time of the last back press that showed the exit tooltip; it starts at 0, so the first press
	 * always shows the tooltip.
	 */
	private long currentTime;
    private View decorView;
    private Timer mTimer;
    private TimerTask mTimerTask;
	private boolean resinit = false;
	/**
	 * Raised once onCreate or onNewIntent has built the main screen; onResume runs its login
	 * checks only after that.
	 */
	boolean _initmain = false;
	long _stime = System.currentTimeMillis();
	/**
	 * View id of the push widget, used to look up its container child.
	 */
	int _push_view_id = 0;

	/**
	 * Posts to the activity stored in the static _mainAct, so it only works once onCreate or
	 * onNewIntent has set that field.
	 */
	public static void runUiThread(Runnable run){
		_mainAct.runOnUiThread(run);
	}

    @Override
	public void onUpdateStatus(){
		if(_ctls == null){
			return ;
		}
		this.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(_main_fg_vid != 0){
					TreeNode dev = UtilsField.curdev();
					if(dev != null){
						ViewHelper.updateField(_main_fg_vid, dev);
					}
				}
				for(ConfigController it : _ctls){
					it.refreshData(0, null);
				}
			}});
	}
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// When checkAppStatus fails nothing below runs: no layout, no static activity references,
		// no observers or receivers.
		if(!checkAppStatus()) {
			return;
		}
        try{setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);}catch(Exception e){}
        // A loading layout is shown first; initMain replaces the content view once doReshowMain
        // has chosen the tab config.
        setContentView(R.layout.fragment_loading);
	    decorView = getWindow().getDecorView();
		// Static references shared by the whole class; runUiThread relies on _mainAct being this
		// instance.
		_context = this;
		_mainAct = this;
        _activity = this;
		_savedInstanceState = savedInstanceState;
        _root = (RelativeLayout)this.findViewById(R.id.root);
        _root.setBackgroundColor(0xFFFFFFFF);
        // Only the exact value 1 turns keep-screen-on on, and a failure while setting it is
        // ignored.
        if(UtilsApp.gsAppCfg().get("application.sys.keep_screen_on").equals("1")){
            try {
                decorView.setKeepScreenOn(true);
            }catch (Exception ee){
            }
        }

        StatusBarUtils.transparencyBar(this);//透明状态栏
        if(UtilsApp.gsAppCfg().get("application.window.statusbar").equals("light")){
            StatusBarUtils.setLightStatusBar(this,true);
        }

        // With foceble set to 1, Bluetooth is enabled whenever isBLEOK returns anything other than
        // 0.
        if(UtilsApp.gsAppCfg().get("application.sys.foceble").equals("1")){
            //启用蓝牙
            if(BluetoothControl.isBLEOK(MyApplication.getInstance()) != 0) {
                BluetoothControl.enableBLE(MyApplication.getInstance());
            }
        }
        // Registered before the size handling so that later navigation bar changes also rerun
        // reinitSize and onResize.
        registerNavigationBarObserver();
        ControllerHelper.resetStack(MainActivity.this);//重新启启动剩余控制器队列

        Window window = this.getWindow();
        // Above API 34 only the swipe-to-show bar behavior is set; at API 34 and below the status
        // and navigation bars are made transparent instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            window.setNavigationBarColor(ContextCompat.getColor(this, R.color.transparent));
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.transparent));
        }
        // From API 30 on, sizes come from the window insets, so reinitSize and onResize run every
        // time insets are applied and requestApplyInsets forces the first pass; below API 30 they
        // run once, right here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { //Android 11 高版本处理方法
            View decorView = getWindow().getDecorView();
            decorView.setOnApplyWindowInsetsListener((v, windowInsets) -> {
                reinitSize(windowInsets);
                _insets = windowInsets;
                onResize();
                return windowInsets;
            });
            decorView.requestApplyInsets();
        }else{//Android 11 低版本处理方法
            reinitSize();
            onResize();
        }

        MyApplication.appStatus = 1;
        initPush();

		SendTcpStatus.checkConnect(System.currentTimeMillis());

		// _initmain is raised before the first build so onResume knows that login checks may run;
		// doReshowMain is called directly because onCreate already runs on the UI thread.
		_initmain = true;
		doReshowMain();

        NetStateChangeReceiver.registerReceiver(MainActivity.this);
		SendAction.wakeUp();
        SendAction.appCheck();
		// A fresh start clears showctrl and ctrlmore and turns shownavi on in the field config.
		UtilsField.config().set("showctrl","");
        UtilsField.config().set("ctrlmore", "");
        UtilsField.config().set("shownavi", "1");
		//刷新时间戳
        UtilsVar.setLong("203100_get", System.currentTimeMillis() / 1000);
        SendAction.queryDevSt();

        //初始化蓝牙adapter
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        //判断设备是否支持蓝牙功能
        if (bluetoothAdapter == null) {
            Toast.makeText(MainActivity.this, "设备不支持蓝牙", Toast.LENGTH_SHORT).show();
            return;
        }
        Utils.canBle(true);
    }

    public void getNotificationPermission(){//申请通知权限
        try{
            // POST_NOTIFICATIONS is only requested above API 32; request code 1000 comes back to
            // onRequestPermissionsResult, which just hands it on to the superclass.
            if(Build.VERSION.SDK_INT>Build.VERSION_CODES.S_V2){
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.POST_NOTIFICATIONS},1000);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return this new intent from now on.
		setIntent(intent);
		if(!checkAppStatus()) {
			return;
		}
		try{setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);}catch(Exception e){}

		_context = this;
		_mainAct = this;
        _activity = this;

		// Read before the rebuild; only the value go_tab1 is acted on, after doReshowMain, by
		// selecting tab 1.
		String actionType = intent.getStringExtra("action_type");
		// Unlike onCreate, the app config is reloaded here before any of its values are read
		// again.
		UtilsApp.load();
        StatusBarUtils.transparencyBar(this);//透明状态栏
        if(UtilsApp.gsAppCfg().get("application.window.statusbar").equals("light")){
            StatusBarUtils.setLightStatusBar(this,true);
        }

        if(UtilsApp.gsAppCfg().get("application.sys.foceble").equals("1")){
            //启用蓝牙
            if(BluetoothControl.isBLEOK(MyApplication.getInstance()) != 0) {
                BluetoothControl.enableBLE(MyApplication.getInstance());
            }
        }
        registerNavigationBarObserver();
        ControllerHelper.resetStack(MainActivity.this);//重新启启动剩余控制器队列

        Window window = this.getWindow();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            window.setNavigationBarColor(ContextCompat.getColor(this, R.color.transparent));
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.transparent));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { //Android 11 高版本处理方法
            View decorView = getWindow().getDecorView();
            decorView.setOnApplyWindowInsetsListener((v, windowInsets) -> {
                reinitSize(windowInsets);
                _insets = windowInsets;
                onResize();
                return windowInsets;
            });
            decorView.requestApplyInsets();
        }else{//Android 11 低版本处理方法
            reinitSize();
            onResize();
        }

        MyApplication.appStatus = 1;
        initPush();

		SendTcpStatus.checkConnect(System.currentTimeMillis());

		_initmain = true;
		// doReshowMain only rebuilds when the role, device and language key differs from the last
		// build; otherwise the current tabs stay as they are.
		doReshowMain();
		
		//刷新时间戳
        UtilsVar.setLong("203100_get", System.currentTimeMillis() / 1000);
        SendAction.queryDevSt();

		// setTabItem ignores index 1 when fewer than two tabs exist or tab 1 is already shown.
		if(actionType !=null && actionType.equals("go_tab1")){
			setTabItem(1);
		}
        NetStateChangeReceiver.registerReceiver(MainActivity.this);
		SendAction.wakeUp();
        SendAction.appCheck();
		UtilsField.config().set("showctrl","");
	}

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // Every orientation request in this class, including those in onCreate, onNewIntent and
        // onResume, goes through this override, so on API 26 the orientation is never changed from
        // code.
        if( Build.VERSION.SDK_INT == Build.VERSION_CODES.O ){//Android 8.0 上不设置方向
            return;
        }
        super.setRequestedOrientation(requestedOrientation);
    }
		
	/**
	 * Clearing loadtabbar makes the equality check in doReshowMain fail, so the next reshow always
	 * rebuilds.
	 */
	public void forceReshowMain() {
		loadtabbar = "";
		reshowMain();
	}

	/**
	 * Key of the last built tab layout; doReshowMain compares its new key with it.
	 */
	private String loadtabbar = "";

	@Override
	public int reshowMain()
	{
		// Posts the rebuild and returns 0 at once; the result does not tell whether a rebuild
		// happened.
		runUiThread(new Runnable(){
			public void run() {
				doReshowMain();
			}});
		return 0;
	}
	public int doReshowMain()
	{
		String language;
		TreeNode dev;
		UtilsApp.checkAppStatus();
        UtilsField.checkAppStatus();

        TreeNode root = UtilsApp.gsAppCfg().node("widget");
        dev = UtilsField.curdev();
        String devtype = UtilsField.getDevType(dev);
        String devrole = UtilsField.getDevRole(dev);
        String roleid = UtilsField.runtime().get("roleid");
        language = Distribute.getLanguage();

        String tid = UtilsField.tid();
        // Role ids shorter than four characters are replaced, so the substring(0,3) and
        // substring(0,4) calls below always have enough characters.
        if(roleid.length()<4) roleid = "R0250X"; //读取不到roleid时使用默认角色
        if(dev != null){ //设置了auth_begin则按限制用户处理
        	// Any positive auth_begin on the current device overrides whatever role was read.
        	long auth_begin = dev.getLong("auth_begin");
        	if(auth_begin>0){
        		roleid = "R02501"; //限制用户身份
        	}
        }
        String roleid_t3 = roleid.substring(0,3);
        String roleid_t4 = roleid.substring(0,4);

        // These defaults guarantee that devtype and devrole have at least five characters, so the
        // one- to three-character prefix lookups below cannot run past the end.
        if(devtype.length() < 5) devtype = "UNDEF";
        if(devrole.length() < 5) devrole = devtype;

        // Key of the layout to build. For roles starting with R02 it joins role, device role,
        // language and tid, e.g. R02503, ABCDE, en and 7 give R02503_ABCDE_en7; any other role
        // uses the role id alone, so device changes do not rebuild for it.
        String pR;
        if(roleid.startsWith("R02")){
            pR = roleid+"_"+devrole+"_"+language+tid;
        }else{
            pR = roleid;
        }
        // Same key as the last build: nothing is rebuilt and 0 is returned.
        if(pR.equals(loadtabbar)){	//角色变化判断
        	return 0;
        }		
        
        // Fallback tab config path, kept when tab_role has no entry for the role or the matched
        // entry has no device key.
        String rjtab = "widget.root.tabbar";
		if(root.has("root.tab_role")){
			// Role lookup goes from most to least specific: the full role id, its first four
			// characters, its first three, then def; e.g. R02503 falls back to R025, then R02.
			TreeNode iter = root.node("root.tab_role");
			TreeNode tit = null;
			if(iter.has(roleid)){
				tit = iter.node(roleid);
			}else if(iter.has(roleid_t4)){
				tit = iter.node(roleid_t4);
			}else if(iter.has(roleid_t3)){
				tit = iter.node(roleid_t3);
			}else if(iter.has("def")){
				tit = iter.node("def");
			}

			// Inside the role entry the device role is tried before the device type, each as the
			// full value and then as three-, two- and one-character prefixes, with def last; the
			// value found is a config path whose node becomes _tcfg.
			if(tit != null){
				if(tit.has(devrole)){ //优先按Role绑定dev

					rjtab = tit.get(devrole);
				}else if(tit.has(devrole.substring(0,3))){//三级匹配
					rjtab = tit.get(devrole.substring(0,3));
				}else if(tit.has(devrole.substring(0,2))){//二级匹配
					rjtab = tit.get(devrole.substring(0,2));
				}else if(tit.has(devrole.substring(0,1))){//一级匹配
					rjtab = tit.get(devrole.substring(0,1));
				}else if(tit.has(devtype)){ //后按Type绑定dev
					rjtab = tit.get(devtype);
				}else if(tit.has(devtype.substring(0,3))){
					rjtab = tit.get(devtype.substring(0,3));
				}else if(tit.has(devtype.substring(0,2))){
					rjtab = tit.get(devtype.substring(0,2));
				}else if(tit.has(devtype.substring(0,1))){
					rjtab = tit.get(devtype.substring(0,1));
				}else if(tit.has("def")){
					rjtab = tit.get("def");
				}
				_tcfg = UtilsApp.gsAppCfg().node(rjtab);
			}else{
				String tab = "widget.root.tabbar";
				_tcfg = UtilsApp.gsAppCfg().node(tab);
			}
		}else{
			String tab = "widget.root.tabbar";
			_tcfg = UtilsApp.gsAppCfg().node(tab);
		}
        // The key is stored only after a tab config was chosen, so an equal key next time returns
        // early.
        loadtabbar = pR;
        _loaded = true;

		// Bluetooth init, initMain, the login check and onResize run in this order on every
		// rebuild; onResize works on the views that initMain looked up.
		BluetoothControl.init();
		initMain(); //load控制界面view
        checkLogin(false);
        UtilsField.login();  //本地登录状态
        onResize();

		// -1 reports that a rebuild happened; the early return above gives 0.
		return -1;
	}	
	
	public void checkMapChange() {
		String mt = UtilsField.getMapType();
		// A rebuild is requested only when the current map type and the stored _maptype are both
		// non-empty and differ; an empty value on either side never triggers one.
		if(!mt.isEmpty() && !_maptype.isEmpty()) {
			if(!mt.equals(_maptype)) {
				loadMain();
			}
		}
	}
	/**
	 * Goes through reshowMain, so the rebuild is posted to the UI thread and still returns early
	 * in doReshowMain when the layout key is unchanged.
	 */
	private void loadMain() {
		reshowMain();
	}

	
	private void initMain() {
		TreeNode widget = UtilsApp.gsAppCfg().node("widget");
    	UtilsField.getDevType(UtilsField.curdev());
    	String roleid = UtilsField.runtime().get("roleid");
        // A tabheight of 0 selects the layout without a bottom tab; a missing or non-zero
        // tabheight selects the tabbed layout.
        if(!_tcfg.get("tabheight").isEmpty()){
            if(_tcfg.getInt("tabheight")==0){
                setContentView(R.layout.fragment_main);//无底部Tab
            }else{
                setContentView(R.layout.fragment_main_tab);//带底部Tab
            }
        }else{
            setContentView(R.layout.fragment_main_tab);//带底部Tab
        }

		// findView must run first because init and the later steps use the views it looks up in
		// the new content view.
		findView();
		init();
		initView();

		// Each optional layer is built only when its load flag is exactly 1.
		if(_tcfg.get("load_back").equals("1")) {
			initBackground();
		}
        if(_tcfg.get("load_fore").equals("1")) {
            initForeground();
        }
        if(_tcfg.get("load_container").equals("1")) {
            initShowView();
        }

        if(!_tcfg.get("main.background.image").isEmpty()) {
            _root.setBackground(ImageLoader.getDrawable(_root.getContext(),_tcfg.get("main.background.image")));
        }

        // With no tabbar view in the chosen layout no tab items or controllers are created.
        if(_tab != null){
            initTab();
            initTabView(_tcfg);
        }

		//初始化左侧滑动菜单 
		TreeNode wc = UtilsApp.gsAppCfg().node("application.window");		
		// The drawer is built only when drawer_left is above 0.1; the same value is the fraction
		// used for the drag distance.
		if(wc.getFloat("drawer_left")>0.1){
			Rect r = new Rect();
			// Loads the widget file named by the drawer setting into _widget, then sizes the menu
			// from the screen size and the widget's own width and height.
			UtilsApp.loadFileWidget(_widget,wc.get("drawer"));
            _lmcfg = _widget.node(wc.get("drawer"));
            _menuLeft = new MyRelativeLayout(this);
            _menuLeft._iw = _width;
            _menuLeft._ih = _screen_height;

            _menuLeft._vw = _lmcfg.getInt("width");
            _menuLeft._vh = _lmcfg.getInt("height");
            _menuLeft.setClickable(true);

            if(wc.get("drawer_background").isEmpty()){
                _menuLeft.setBackgroundColor(getResources().getColor(R.color.black));
            }else {
            	_menuLeft.setBackgroundColor(getResources().getColor(R.color.black));
                _menuLeft.setBackground(ImageLoader.getDrawable(_menuLeft.getContext(),wc.get("drawer_background")));
            }
            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
            p.leftMargin = 0;
            p.topMargin = 0;
            p.width = _width;
            p.height = _screen_height;
            r.set(0, 0, p.width, p.height);
            // Creates the drawer views over the full screen; main.idx in runtime state is reset to
            // 0 right after.
            _lvid = ViewHelper.create(_widget, _lmcfg, _menuLeft, r);
            UtilsApp.gsRuntime().set("main.idx", "0");

            if(_lvid > 0){
                TreeNode dev = UtilsField.curdev();
                if(dev != null){
                    ViewHelper.updateField(_lvid, dev);
                }
            }
            // A click on the decor view closes an open drawer with animation.
            getWindow().getDecorView().setClickable(false);
            getWindow().getDecorView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //点击时关闭已打开的侧边菜单
                    if(sidingNav != null){
                        if(!sidingNav.isMenuClosed()){
                            sidingNav.closeMenu(true);
                        }
                    }
                }
            });

            // Drag distance is the screen width in dp times drawer_left, e.g. 360 dp × 0.8 = 288;
            // content stays clickable while the menu is open and the root view is not scaled.
            sidingNav = (new SlidingRootNavBuilder(this)).withMenuView(_menuLeft).withContentClickableWhenMenuOpened(true).withDragDistance((int)(DensityUtil.px2dip(this, _width) * wc.getFloat("drawer_left"))).withRootViewScale(1.0f).withRootViewYTranslation(3).inject();
        }
	}

    public void initBackground() {
        // A background image setting wins; otherwise a widget file is loaded and its
        // widget.tab.main_bg node is built over the full screen height, with its view id in
        // _main_vid.
        _main_bg = (MyRelativeLayout)findViewById(R.id.main_bg);
        if(_main_bg != null){
            String img = UtilsApp.gsAppCfg().get("widget.root.main.background.image");
            if(!img.isEmpty()){
                _main_bg.setBackground(ImageLoader.getDrawable(_main_bg.getContext(),img));
            }else{
                String path = UtilsApp.gsAppCfg().get("widget.root.main.background");
                if(UtilsApp.loadFileWidget(_main_cfg, path)){
                	TreeNode dm = _main_cfg.node("widget.tab.main_bg");
                	_main_bg._ih = _screen_height;
                	_main_bg._iw = _width;
                	_main_bg._vh = dm.getInt("height");
                	_main_bg._vw = dm.getInt("width");
                	_main_bg._title_height = 0;
                	Rect r = new Rect(0, 0, _main_bg._iw, _main_bg._ih);
                    _main_vid = ViewHelper.create(_main_cfg, dm, _main_bg, r);

                    _main_bg.setBackgroundColor(0xFFFF0000);
                }
            }
        }
    }

    public void initForeground() {
        // Works like the background, but the foreground spans _app_height and its view id goes to
        // _main_fg_vid, which onUpdateStatus refreshes with device fields.
        _main_fg = (MyRelativeLayout)findViewById(R.id.main_fg);
        if(_main_fg != null){
            String img = UtilsApp.gsAppCfg().get("widget.root.main.foreground.image");
            if(!img.isEmpty()){
                _main_fg.setBackground(ImageLoader.getDrawable(_main_fg.getContext(),img));
            }else{
                String path = UtilsApp.gsAppCfg().get("widget.root.main.foreground");
                if(UtilsApp.loadFileWidget(_main_cfg, path)){
                	TreeNode dm = _main_cfg.node("widget.tab.main_fg");
                	_main_fg._ih = _app_height;
                	_main_fg._iw = _width;
                	_main_fg._vh = dm.getInt("height");
                	_main_fg._vw = dm.getInt("width");
                	_main_fg._title_height = 0;
                	Rect r = new Rect(0, 0, _main_fg._iw, _main_fg._ih);
                    _main_fg_vid = ViewHelper.create(_main_cfg, dm, _main_fg, r);
                    TreeNode dev = UtilsField.curdev();
                    if(dev != null){
                        ViewHelper.updateField(_main_fg_vid, dev);
                    }
                }
            }
        }
    }

    public void checkShowView() {
        if(!UtilsApp.gsAppCfg().has("widget.root.push_view")) return ;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
    }

	public void initShowView() {
		getScreenInfo();
		// Without a push_view node _push is cleared, so pushRect falls back to the whole screen.
		if(!UtilsApp.gsAppCfg().has("widget.root.push_view")) {
			_push = null;
			return;
		}
		
    	_push = (MyRelativeLayout)findViewById(R.id.pushctl0);
        if(_push != null){
        	// Old views are removed so a rebuild does not stack a second push widget.
        	_push.removeAllViews();
        	_push2 = (MyRelativeLayout)findViewById(R.id.pushctl1);
        	_push2._ih = _app_height;
        	_push2._iw = _width;
        	
        	DisplayMetrics metrics = new DisplayMetrics();
        	getWindowManager().getDefaultDisplay().getMetrics(metrics);
        	
        	TreeNode node = UtilsApp.gsAppCfg().node("widget.root.push_view");            	
        	_push._ih = _app_height;
        	_push._iw = _width;
        	_push._vh = node.getInt("height");
        	_push._vw = node.getInt("width");
        	_push._title_height = 0;
        	
        	Rect r = new Rect(0,0,_push._iw,_push._ih);
        	_push_view_id = ViewHelper.create(UtilsApp.gsAppCfg(), node, _push, r);
        	// When the push widget has a child named container, that layout becomes the container
        	// of _push and the push area starts hidden.
        	IViewCreator vc = ViewHelper.getCreator(_push_view_id, "container");
        	if(vc != null){
        		if(vc.getView() != null){
            		MyRelativeLayout ml = (MyRelativeLayout)vc.getView();
            		_push.setContainer(ml);
            		_push.setVisibility(View.GONE);
        		}
        	}
        }
	}
	
	/**
     * 关闭菜单
     */
    public void closeMenu() {
        // Closes without animation; the overload below lets the caller choose.
        if (sidingNav != null && sidingNav.isMenuOpened()) {
            sidingNav.closeMenu(false);
        }
    }
    @Override
    public void closeMenu(boolean isSmooth) {
        if (sidingNav != null && sidingNav.isMenuOpened()) {
            sidingNav.closeMenu(isSmooth);
        }
    }    
    /**
     * 打开菜单
     */
    @Override
    public void openMenu() {
    	if (null == sidingNav) return ;
        TreeNode dev = UtilsField.curdev(); // the menu names the device selected now
        if (_lvid > 0 && dev != null) ViewHelper.updateField(_lvid, dev);
        sidingNav.openMenu(true);
    }
    
    /**
     * 菜单是否能被拖拽
     *
     * @param locked true 锁定 不可拖拽 false 可以拖拽
     */
    @Override
    public void lockMenu(boolean locked) {
    	if (null == sidingNav) return ;
        sidingNav.setMenuLocked(locked);
    }

    @Override
    public void switchMenu() {
        if (null == sidingNav) return ;
        // Opening goes through openMenu so the drawer fields are refreshed first.
        if(sidingNav.isMenuClosed()){
            openMenu();
        }else{
            sidingNav.closeMenu(true);
        }
    }

	/**
	 * Returns the push area when it exists and push_view is configured; otherwise a rect over the
	 * full width and screen height.
	 */
	public Rect pushRect() {
		if(_push != null) {
			if(UtilsApp.gsAppCfg().has("widget.root.push_view")) {
				return _push.getRect();
			}
		}
		return new Rect(0, 0, _width, _screen_height);
	}

	private void findView() {
        _root = (RelativeLayout)this.findViewById(R.id.root);
		_main = (MyRelativeLayout)this.findViewById(R.id.main);

    	// Six tab layouts exist; init queues them for initTabView to hand out to tab controllers.
    	_layout0 = (TabRelativeLayout)this.findViewById(R.id.layout0);
    	_layout1 = (TabRelativeLayout)this.findViewById(R.id.layout1);
    	_layout2 = (TabRelativeLayout)this.findViewById(R.id.layout2);
    	_layout3 = (TabRelativeLayout)this.findViewById(R.id.layout3);
    	_layout4 = (TabRelativeLayout)this.findViewById(R.id.layout4);
    	_layout5 = (TabRelativeLayout)this.findViewById(R.id.layout5);

		_login = (RelativeLayout)this.findViewById(R.id.login);
		_pop = (RelativeLayout)this.findViewById(R.id.pop);
		_tips = (MyRelativeLayout)findViewById(R.id.tips);

    	_tabbg = (RelativeLayout)this.findViewById(R.id.tabbg);
        _tab = (MyRelativeLayout)this.findViewById(R.id.tabbar);
        _map = findViewById(R.id.map);
        
        // The push views take the screen height here; initShowView later resizes them to
        // _app_height.
        _push = (MyRelativeLayout)this.findViewById(R.id.pushctl0);
        _push._ih = _screen_height;
        _push._iw = _width;
        _push2 = (MyRelativeLayout)this.findViewById(R.id.pushctl1);
        _push2._ih = _screen_height;
        _push2._iw = _width;
        
        // With a mainstyle node the style background is applied to the root and a white color set
        // after it; without it the root is black.
        if(UtilsApp.gsAppCfg().has("widget.root.mainstyle")) {
        	IViewCreator.styleBackground(UtilsApp.gsAppCfg().node("widget.root.mainstyle"), _root);
        	_root.setBackgroundColor(0xFFFFFFFF);
        }else {
        	_root.setBackgroundColor(0xFF000000); 
        }
	}
	
	private void init() {		
		// Resets all tab bookkeeping; _cursel is static and is not reset here.
		_used.clear();
		_unused.clear();
		_ctls.clear();
		_tabs.clear();
		
		// Layouts are queued from 5 down to 0 and initTabView takes from index 0, so the first tab
		// goes into _layout5, the second into _layout4, and so on.
		_unused.add(_layout5);
		_unused.add(_layout4);
		_unused.add(_layout3);
		_unused.add(_layout2);
		_unused.add(_layout1);
		_unused.add(_layout0);

		_login.setVisibility(View.GONE);
		_pop.setVisibility(View.GONE);
		
		_layout3.setVisibility(View.GONE);
		_layout2.setVisibility(View.GONE);
		_layout1.setVisibility(View.GONE);
		_layout0.setVisibility(View.GONE);
		_main.setVisibility(View.VISIBLE);
		if(_tab != null){
			_tab.setVisibility(View.VISIBLE);
		}

		_layout3.removeAllViews();
		_layout2.removeAllViews();
		_layout1.removeAllViews();
		_layout0.removeAllViews();
		_login.removeAllViews();
		_pop.removeAllViews();

		_tips.removeAllViews();
		TreeNode wc = UtilsApp.gsAppCfg().node("widget.root.tips");
		Rect r = new Rect();
		
		// A missing tips width writes defaults of 750 × 220 into the shared config node.
		if(wc.getInt("width") == 0) {
			wc.set("width", "750");
			wc.set("height", "220");
		}
		r.left = 0;
		r.top = 0;
		r.right = _width;
		r.bottom = 300;

		_tips._iw = _width;
		_tips._vw = wc.getInt("width");
		_tips._vh = wc.getInt("height");
		
		if(_tips._vw < 0.001) _tips._vw = 750;
		if(_tips._vh < 0.001) _tips._vh = 220;

		// Scales the tips widget to the screen width: with _width 1080 and a design width of 750,
		// _sx is 1.44 and the height becomes (int)(1.44 × 220) = 316 px.
		_tips._sx = (float) _width / _tips._vw;
		_tips._ih = (int)(_tips._sx * wc.getInt("height"));
		_tips._sy = _tips._ih / _tips._vh;

		_tips.setBackgroundResource(0);
		_tvid = ViewHelper.create(UtilsApp.gsAppCfg(), wc, _tips, r);
		RelativeLayout.LayoutParams p1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
		p1.leftMargin = 0;
		p1.width = ConfigActivity._width;
		// Placed right below the status bar inset _sttop at the scaled height.
		p1.topMargin = ConfigActivity._sttop;
		p1.height = _tips._ih;
		_tips.setLayoutParams(p1);
		_tips.setClickable(true);
		_tips.setOnClickListener(tipsClick);

		_inited = true;
		_ctrlpush = null;
	}

	//手势控制滑动
	public void onFling(int mode) {
		// Mode 1 moves one tab left and mode 2 one tab right, returning without change at either
		// end. Unlike setTabItem it calls no onPause or onResume on the controllers and does not
		// store main.idx.
		int idx = _cursel;
		if(mode == 1) {
			idx --;
			if(idx < 0) return;
		}
		else if(mode == 2) {
			idx ++;
			if(idx >= _used.size()) return;
		}
		int lastsel = _cursel;
		// The old tab's label goes back to the normal color, and its image to image.normal only
		// when a selected image is configured.
		if(_cursel >= 0) {
			TabItem ti = _tabs.get(_cursel);
			ti._txt.setTextColor(_clrNor);
			if(!ti._cfg.get("image.selected").isEmpty()) {
				ti._img.setImageBitmap(ImageLoader.getBitmap(_activity,ti._cfg.get("image.normal")));
			}
			if(!ti._cfg.get("image.background").isEmpty()) {
				ti._lay.setBackgroundResource(0);
			}
		}
		if(_cursel >= 0) {
            _used.get(_cursel).setVisibility(View.GONE);
            _ctls.get(_cursel).viewDidDisappear();
		}
        _used.get(idx).setVisibility(View.VISIBLE);
        _ctls.get(idx).viewDidAppear();

		// Moving to a lower index uses the left-hand animations, otherwise the right-hand ones.
		if(lastsel > idx) {
			if(_cursel >= 0) _used.get(_cursel).setAnimation(ConfigActivity.getLeftHideMainAnimation());
	        _used.get(idx).setAnimation(ConfigActivity.getLeftShowMainAnimation());
		}else{
			if(_cursel >= 0) _used.get(_cursel).setAnimation(ConfigActivity.getHideMainAnimation());
	        _used.get(idx).setAnimation(ConfigActivity.getShowMainAnimation());    	
		}
		
		_cursel = idx;
		TabItem ti = _tabs.get(idx);
		ti._txt.setTextColor(_clrSel);
		if(!ti._cfg.get("image.selected").isEmpty()) {
			ti._img.setImageBitmap(ImageLoader.getBitmap(_activity,ti._cfg.get("image.selected")));
		}
		if(!ti._cfg.get("image.background").isEmpty()) {
			ti._lay.setBackground(ImageLoader.getDrawable(_activity,ti._cfg.get("image.background")));
		}
		
	}
	
	/**
	 * Reloads only the visible tab's controller.
	 */
	public void updRefresh() {
		if(_cursel >= 0) 
			_ctls.get(_cursel).refreshData(0, null);		
	}


	public void setTabItem(final int _idx){
        try {
            // An open drawer and any pushed controllers are closed even when the call then returns
            // early.
            closeMenu();
            popAllController();
            // Returns without change for an index beyond the controllers or layouts, or for the
            // tab already shown.
            if (_idx >= _ctls.size() || _cursel == _idx || _idx >= _used.size()) return;
            int lastsel = _cursel;
            if (_cursel >= 0) {
                TabItem ti = _tabs.get(_cursel);
                ti._txt.setTextColor(_clrNor);
                if (!ti._cfg.get("image.selected").isEmpty()) {
                    ti._img.setImageBitmap(ImageLoader.getBitmap(_activity, ti._cfg.get("image.normal")));
                }
                if (!ti._cfg.get("image.background").isEmpty()) {
                    ti._lay.setBackgroundResource(0);
                }
            } else {
                // First selection only: 1.5 s later viewDidAppear is called once more on the new
                // tab, in addition to the immediate call below.
                new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        _ctls.get(_idx).viewDidAppear();
                    }}, 1500);

            }
            // The old tab is hidden and gets viewDidDisappear and onPause before the new one
            // appears.
            if (_cursel >= 0) {
                _used.get(_cursel).setVisibility(View.GONE);
                _ctls.get(_cursel).viewDidDisappear();
                _ctls.get(_cursel).onPause();
            }
            _used.get(_idx).setVisibility(View.VISIBLE);

            // Animations are set only when a previous tab was shown, so the first selection
            // appears without one.
            if (lastsel > _idx) {
                if (_cursel >= 0) {
                    _used.get(_cursel).setAnimation(ConfigActivity.getLeftHideMainAnimation());
                    _used.get(_idx).setAnimation(ConfigActivity.getLeftShowMainAnimation());
                }
            } else {
                if (_cursel >= 0) {
                    _used.get(_cursel).setAnimation(ConfigActivity.getHideMainAnimation());
                    _used.get(_idx).setAnimation(ConfigActivity.getShowMainAnimation());
                }
            }

            _cursel = _idx;
            TabItem ti = _tabs.get(_idx);
            ti._txt.setTextColor(_clrSel);
            _ctls.get(_idx).viewDidAppear();
            _ctls.get(_idx).onResume();

            if (!ti._cfg.get("image.selected").isEmpty()) {
                ti._img.setImageBitmap(ImageLoader.getBitmap(_activity, ti._cfg.get("image.selected")));
            }
            if (!ti._cfg.get("image.background").isEmpty()) {
                ti._lay.setBackground(ImageLoader.getDrawable(_activity, ti._cfg.get("image.background")));
            }

            // main.idx in runtime state records the shown tab as text, e.g. "2".
            UtilsApp.gsRuntime().set("main.idx", _cursel + "");

            // The drawer shows fields of the current device and is refreshed on every tab switch.
            if (_lvid > 0) {
                TreeNode dev = UtilsField.curdev();
                if (dev != null) {
                    ViewHelper.updateField(_lvid, dev);
                }
            }
        }catch (IndexOutOfBoundsException e)
        {
            e.printStackTrace();
        }
	}
	
	/**
	 * Widget tree for a custom tab bar, filled from the file named by the tab config's widget
	 * setting.
	 */
	TreeNode _tabwidget = new TreeNode();
	int _tab_vid = 0;
	
	public void loadTabView() {
		// When the loaded file has no node of that name the app config is used instead, so the
		// widget can also live in the main config.
		UtilsApp.loadFileWidget(_tabwidget, _tcfg.get("widget"));
		_tab_vid = ViewHelper.initVid();
		
		_tab.removeAllViews();
		if(!_tabwidget.has(_tcfg.get("widget"))) {
			_tabwidget = UtilsApp.gsAppCfg();
		}
		ViewHelper.createView(_tabwidget,_tab, _tabwidget.node(_tcfg.get("widget")), _tab_vid);
	}
	
	int gsNavbar = 0;
	
	public void initTabView(TreeNode tcfg){
		_tcfg = tcfg;
		TreeNode items = tcfg.node("items");
		Iterator<String> iter = items.enumerator(-14).iterator();
		int slider = _tcfg.getInt("slider");
		// The items iterator and slider are read before this check, but nothing is built without a
		// tabbar view.
		if(_tab == null) return ;
		_ctrlpush = null;
		_tabs.clear();
        if(_tcfg.getInt("initvoice")>0){
            _voice = true;
        }
		// The bar spans the full width at the height UtilsField.mainTabHeight derives from the tab
		// config.
		_twidth = _width;
		_theight = (int)UtilsField.mainTabHeight(_activity, _tcfg);
		_tab._iw = ConfigActivity._width;
		_tab._ih = _theight;
    	
		// When text.color_nor is set, both colors are read from config; otherwise the gray and red
		// color resources are used.
		if(!_tcfg.get("text.color_nor").isEmpty()){
 	    	_clrNor = DensityUtil.getRgb(_tcfg.get("text.color_nor"));
 	    	_clrSel = DensityUtil.getRgb(_tcfg.get("text.color_sel"));
		}
		else{
			_clrNor = getResources().getColor(R.color.gray);
			_clrSel = getResources().getColor(R.color.red);
		}	

		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
		p.leftMargin = 0;
		p.topMargin = 0;
		p.width = _width;
		p.height = _screen_height;
		// idx counts every item that gets a slot in the bar, lid counts only tabitem entries and
		// is their key in _tabs and index in _ctls and _used, and tbid numbers tabbtn entries from
		// -2 downward.
		int idx = 0;
		int lid = 0;
        int tbid = -2;
		while (iter.hasNext()) {
			TabItem it = new TabItem();
            TreeNode child = items.node(iter.next());
            String typ = child.get("type");
			it._idx = idx;
			it._type = 0;
			// Items failing the role check, and items of unknown type, are skipped without taking
			// a slot, so later items close the gap.
			if(!ViewHelper.checkRole(child)) continue;
			if(typ.equals("tabitem")) {
				
	            // A tabitem whose controller cannot be created is skipped entirely and takes no
	            // layout.
	            ConfigController ctl = ControllerHelper.createTabControler(child);
	            if(ctl == null) continue;
	            
	            it._cfg = child;
				it._img = new ImageView(_activity);
		    	it._lay = new RelativeLayout(_activity);
		    	it._txt = new TextView(_activity);
		    	it._txt.getPaint().setFlags(Paint.FAKE_BOLD_TEXT_FLAG);
		    	final TabClickListener tcl = new TabClickListener(lid);
				it._lay.setClickable(true);
		    	it._lay.setOnClickListener(tcl);
		    	it._clk = tcl;
	            _tabs.put(lid, it);
		    	
	            ctl._activity = this;
	            _ctls.add(ctl);
                // _vid is read after viewDidLoad, so the tab item keeps the view id that loading
                // left on the controller.
                ctl.viewDidLoad();
                it._vidx = ctl._vid;
                // Takes the next free layout; the controller becomes its only child, sized to the
                // full width and screen height.
                _used.add(_unused.get(0));
                _unused.remove(0);
	            
                _used.get(lid).removeAllViews();
                _used.get(lid).addView(ctl);
	            _used.get(lid).setLayoutParams(p);
	            
	            if(slider == 1)
	            _used.get(lid).setActivite(this);
	            
	            lid ++;
			}
			else if(typ.equals("voice")){
				it._cfg = child;
				it._img = new ImageView(_activity);
		    	it._lay = new RelativeLayout(_activity);
		    	it._txt = new TextView(_activity);
		    	it._txt.getPaint().setFlags(Paint.FAKE_BOLD_TEXT_FLAG);
		    	it._type = 1;
                _voice = true;
		    	// A press starts speech recognition and shows the selected images, a release
		    	// finishes it and a cancel aborts it, each restoring the normal images; returning
		    	// true on the press keeps the following events coming to this listener.
		    	it._lay.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						// The item is looked up under key -1 when the event arrives, so it is
						// whichever voice or button item was registered last under that key.
						TabItem ti = _tabs.get(-1);
				    	switch (motionEvent.getAction()) {  
			            case MotionEvent.ACTION_DOWN: {
			            	SpeechRecognizer.begin();
			            	if(!ti._cfg.get("image.selected").isEmpty()) {
			            		ti._img.setImageBitmap(ImageLoader.getBitmap(_activity,ti._cfg.get("image.selected")));
			            	}
			            	if(!ti._cfg.get("image.background").isEmpty()) {
			            		ti._lay.setBackground(ImageLoader.getDrawable(_activity,ti._cfg.get("image.background")));
			            	}
			                return true;
			            }
			            case MotionEvent.ACTION_MOVE: {
			            	
			            	break;
			            }
			            case MotionEvent.ACTION_UP: {
			            	SpeechRecognizer.finish();
			            	if(!ti._cfg.get("image.selected").isEmpty()) {
			            		ti._img.setImageBitmap(ImageLoader.getBitmap(_activity,ti._cfg.get("image.normal")));
			            	}
			            	if(!ti._cfg.get("image.background").isEmpty()) {
			            		ti._lay.setBackgroundResource(0);
			            	}
			                break;
			            }
						case MotionEvent.ACTION_CANCEL: {
							SpeechRecognizer.cancel();
							if(!ti._cfg.get("image.selected").isEmpty()) {
								ti._img.setImageBitmap(ImageLoader.getBitmap(_activity,ti._cfg.get("image.normal")));
							}
							if(!ti._cfg.get("image.background").isEmpty()) {
								ti._lay.setBackgroundResource(0);
							}
							break;
						}
						}
				        return false;
					}});
		    	_tabs.put(-1, it);
			}
            else if(typ.equals("tabbtn")){
                it._cfg = child;
                it._img = new ImageView(_activity);
                it._lay = new RelativeLayout(_activity);
                it._txt = new TextView(_activity);
                it._type = 0; //默认为按钮
                it._txt.getPaint().setFlags(Paint.FAKE_BOLD_TEXT_FLAG);
                // Each tabbtn keeps its own negative key; its click runs the item's configured
                // action against the view id of the tab at key 0.
                final int tbidx = tbid;
                it._lay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TabItem ti = _tabs.get(tbidx);
                        if(null != ti){
                            CmdHelper.viewAction(_tabs.get(0)._vidx, UtilsApp.gsAppCfg(), ti._cfg, null, "");
                        }
                    }});
                _tabs.put(tbid, it);
                tbid --;
            }
            else if(typ.equals("button")){
				it._cfg = child;
				it._img = new ImageView(_activity);
				it._lay = new RelativeLayout(_activity);
				it._txt = new TextView(_activity);
				it._type = 0; //默认为按钮
				// Same press and release handling as the voice item, but a release runs the item's
				// action on the visible tab's controller instead of speech.
				it._lay.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						TabItem ti = _tabs.get(-1);
						if(null == ti) return false;
				    	switch (motionEvent.getAction()) {  
			            case MotionEvent.ACTION_DOWN: {
			            	if(!ti._cfg.get("image.selected").isEmpty()) {
			            		ti._img.setImageBitmap(ImageLoader.getBitmap(_activity,ti._cfg.get("image.selected")));
			            	}
			            	if(!ti._cfg.get("image.background").isEmpty()) {
			            		ti._lay.setBackground(ImageLoader.getDrawable(_activity,ti._cfg.get("image.background")));
			            	}
			                return true;
			            }
			            case MotionEvent.ACTION_MOVE: {	
			            	
			            	break;
			            }
			            case MotionEvent.ACTION_UP: {
			            	if(!ti._cfg.get("image.selected").isEmpty()) {
			            		ti._img.setImageBitmap(ImageLoader.getBitmap(_activity,ti._cfg.get("image.normal")));
			            	}
			            	if(!ti._cfg.get("image.background").isEmpty()) {
			            		ti._lay.setBackgroundResource(0);
			            	}
							ConfigController ctrl = _ctls.get(_cursel);
							CmdHelper.viewAction(ctrl.getVid(), _widget, ti._cfg, null, "");
			            	break;
			            }
						case MotionEvent.ACTION_CANCEL: {
							if(!ti._cfg.get("image.selected").isEmpty()) {
								ti._img.setImageBitmap(ImageLoader.getBitmap(_activity,ti._cfg.get("image.normal")));
							}
							if(!ti._cfg.get("image.background").isEmpty()) {
								ti._lay.setBackgroundResource(0);
							}
							break;
						}
						}
				        return false;
					}});
		    	_tabs.put(-1, it);
			}
            else {
                continue;
            }
			// Only items that reach this point advance idx, which is their horizontal slot in the
			// bar.
			idx ++;
			it._txt.setGravity(Gravity.CENTER);

			it._txt.setText(Lang.get(child.get("label")));
			it._txt.setTextColor(_clrNor);

            String sfont = child.get("style.font");
            if(!sfont.isEmpty()){
                Typeface face = FontUtil.getFont(_activity, sfont);
                if(face != null){
                    it._txt.setTypeface(face);
                }
            }

			// Each item is a relative layout holding the image and then the label, added to the
			// bar in slot order.
			it._img.setImageBitmap(ImageLoader.getBitmap(_activity,child.get("image.normal")));
			_tab.addView(it._lay);
			it._lay.addView(it._img);
			it._lay.addView(it._txt);
		}
		
		// A backrate above 0.01 draws the background in a separate band of width × backrate at the
		// bottom: 1080 × 0.2 gives 216 px placed at _app_height − 216. Otherwise the background
		// goes on the tab bar itself.
		if(_tcfg.getFloat("backrate") > 0.01) {
			
			RelativeLayout.LayoutParams back_p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
			back_p.leftMargin = 0;
			back_p.width = _width;
			back_p.height = (int)(_width * _tcfg.getFloat("backrate"));
			back_p.topMargin = _app_height - back_p.height; 
			_tabbg.setLayoutParams(back_p);
			_tabbg.setBackground(ImageLoader.getDrawable(_activity, _tcfg.get("background")));
		}else {		
			_tab.setBackground(ImageLoader.getDrawable(_activity, _tcfg.get("background")));
		}
				
		//启动默认tab 0
		if(!_tcfg.get("tabidx").isEmpty()) {
			_cursel = _tcfg.getInt("tabidx");
		}
		if(_tabs.isEmpty() == false) {
			// _cursel is set to -1 before the simulated click because setTabItem returns early
			// when the index equals _cursel; an out-of-range index falls back to tab 0.
			if(_cursel != -1 && _cursel < _ctls.size()) {
				int sel = _cursel;
				_cursel = -1;
				final TabItem it = _tabs.get(sel);
				it._clk.onClick(null);
			} else {
				_cursel = -1;
				final TabItem it = _tabs.get(0);
				it._clk.onClick(null);
			}			
		}
		// A custom widget replaces the per-item layout; the bar is then placed at the top,
		// including the status bar inset, or at the bottom of _app_height.
		if(_tcfg.get("widget").isEmpty() == false) {
			loadTabView();
			RelativeLayout.LayoutParams p1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
			if (_tcfg.get("align").equals("top")){
				p1.leftMargin = 0;
				p1.width = _width;
				p1.height = _tab._ih + _sttop;
				p1.topMargin = 0;
			}else{
				p1.leftMargin = 0;
				p1.width = _width;
				p1.height = _tab._ih;
				p1.topMargin = _app_height - p1.height;
			}
			_tab.setLayoutParams(p1);
		}else {
			onTabAdjustLayout();
		}
	}

	/**
	 * Reapplies translated labels to every entry in _tabs, voice, button and tabbtn items
	 * included.
	 */
	public void langUpdate() {
        Iterator<Integer> it = _tabs.keySet().iterator();
        int count = _tabs.size();
        while(it.hasNext())
        {
            int key = it.next();
            TabItem ti = _tabs.get(key);
            
            ti._txt.setText(Lang.get(ti._cfg.get("label")));
        }		
	}
	
	public void onTabAdjustLayout() {
		//调整tab布局
        Iterator<Integer> it = _tabs.keySet().iterator();
        // Each slot gets an equal share of the width and the last one takes the rest: 1080 px over
        // 7 items gives 154 px slots, and the slot with _idx 6 starts at 924 and is 156 px wide.
        int count = _tabs.size();
        int theight = _theight;
        int twidth = count == 0 ? _twidth : _twidth / count;
        while(it.hasNext())
        {
            int key = it.next();
            TabItem ti = _tabs.get(key);

            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
            p.leftMargin = ti._idx * twidth;
            p.topMargin = 0;
            p.width = twidth;
            p.height = theight;
            if(ti._idx == count - 1) {
            	p.width = _twidth - p.leftMargin;
            }
            ti._lay.setLayoutParams(p);
			onTabAdjustItem(ti, p);
        }
	}
    /**
     * Lays out an item's icon and label inside its slot p. When any tabbar icon_size, label_size,
     * width or height setting is missing, sizes are fractions of _theight; otherwise they are
     * scaled from the design width.
     */
    protected void onTabAdjustItem(TabItem ti, RelativeLayout.LayoutParams p) {
		TreeNode cfg = ti._cfg; 
		ImageView img = ti._img;
		TextView txt = ti._txt;
		RelativeLayout.LayoutParams p1, p2;

		float iw = UtilsApp.gsAppCfg().getInt("widget.root.tabbar.icon_size");
		float tw = UtilsApp.gsAppCfg().getInt("widget.root.tabbar.label_size");
		float w = UtilsApp.gsAppCfg().getInt("widget.root.tabbar.width");
		float h = UtilsApp.gsAppCfg().getInt("widget.root.tabbar.height");

		if(iw <= 0.001 || tw <= 0.001 || w <= 0.001 || h <= 0.001) {
			// Voice items show only a square image at 90% of the bar height, centred in the slot.
			if(ti._type == 1){
				p1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
				p1.leftMargin = (int)(p.width / 2 - p.height * 0.45);
				p1.topMargin = (int)(_theight * 0.05);
				p1.width = (int)(_theight * 0.9);
				p1.height = (int)(_theight * 0.9);
				img.setLayoutParams(p1);
			}else if(txt.getText().length() > 0) {
				txt.setTextSize(_theight * 0.105f);
				p1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
				p1.leftMargin = (int)(p.width / 2 - p.height * 0.25);
				p1.topMargin = (int)(_theight * 0.1); //图标上边距
				p1.width = (int)(_theight * 0.5);
				p1.height = (int)(_theight * 0.5); //img
				p2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
				p2.leftMargin = 0;
				p2.topMargin = (int)(_theight * 0.55);
				p2.width = p.width;
				p2.height = (int)(_theight * 0.45); //txt
				
				img.setLayoutParams(p1);
				txt.setLayoutParams(p2);
				txt.setGravity(Gravity.CENTER);
				txt.setTextSize(DensityUtil.px2dip(_activity, (float)p2.height * 0.5f));
			}else {
				p1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
				p1.topMargin = (int)(_theight * 0.1);
				p1.height = (int)(_theight * 0.8);
				if(cfg.getFloat("image.rate") > 0) {
					p1.width = (int)((float)p1.height * cfg.getFloat("image.rate"));
				} else {
					p1.width = p1.height;
				}
				p1.leftMargin = p.width / 2 - p1.width / 2;
				img.setLayoutParams(p1);
			}
			return;
		}
		
		// Design values are scaled by screen width over design width and the leftover height is
		// split into three gaps: width 750 on a 1080 px screen gives sx 1.44, so icon 48, label 24
		// and height 100 become 69.12, 34.56 and 144, each gap 13.44, the icon at 13 and the label
		// at 82.
		float sx = ConfigActivity._width / w;
		iw = iw * sx;
		tw = tw * sx;
		h = h * sx;
		
		float vg = (h - iw - tw) / 3; 
		
		p1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
		p1.leftMargin = (int)((p.width - iw) / 2);
		p1.topMargin = (int)vg;
		p1.height = p1.width = (int)iw;
			
		p2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
		p2.leftMargin = 0;
		p2.topMargin = (int)(iw + vg);
		p2.width = p.width;
		p2.height = (int)tw;
		
		img.setLayoutParams(p1);
		txt.setLayoutParams(p2);
		
		txt.setGravity(Gravity.CENTER);
		// Label text size is 80% of the scaled label height, converted to dp.
		txt.setTextSize(DensityUtil.px2dip(_activity, tw * 0.8f));
    }

	/**
	 * Only defaults; initTabView, which initMain runs right after, replaces both colors.
	 */
	public void initTab(){
		_clrNor = getResources().getColor(R.color.white);
		_clrSel = getResources().getColor(R.color.red);
	}
	
	@Override
	public void showMain(){
		// If the login layer is visible its controller is popped, the layer hidden and the current
		// tab told it appears again; then every pushed controller is popped.
		UtilsDialog.hideWaiting();
		if(_login.getVisibility() == View.VISIBLE){
			popController(true);
			_login.setVisibility(View.GONE);
			viewDidAppear();
		}
		popAllController();
	}
	
	/**
	 * 虚拟按键状态监听
	 */
	private ContentObserver mNavigationBarObserver = new ContentObserver(
			new Handler()) {
		// Runs when the watched navigation bar setting changes and repeats the size handling of
		// onCreate: from API 30 the insets listener is reinstalled and insets requested again,
		// below that sizes are recomputed at once.
		@Override
		public void onChange(boolean selfChange) {
			//此处可以处理虚拟按键隐藏显示以后的按键大小的变化
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				View decorView = getWindow().getDecorView();
				decorView.setOnApplyWindowInsetsListener((v, windowInsets) -> {
					reinitSize(windowInsets);
					_insets = windowInsets;
					onResize();
					return windowInsets;
				});
				decorView.requestApplyInsets();
			}else{
				reinitSize();
				onResize();
			}
		}
	};
	private void registerNavigationBarObserver() {
		// The setting name comes from ScreenUtil.getDeviceInfo; unregistering first leaves a
		// single registration after calls from both onCreate and onNewIntent, and descendant URIs
		// are watched as well.
		String navigationBarSettings = ScreenUtil.getDeviceInfo();
		getContentResolver().unregisterContentObserver(mNavigationBarObserver);
		getContentResolver().registerContentObserver(
				Settings.Global.getUriFor(navigationBarSettings), true,
				mNavigationBarObserver);
	}

	@Override
	public void onResize(){
		if(_ctls == null || _main == null || _tcfg == null) return ;
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
		RelativeLayout.LayoutParams p1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
		int tabvh=0;
		// A top bar also covers the status bar inset and pushes _main down by its height; a bottom
		// bar sits at _app_height minus its height, e.g. 2200 − 160 = 2040, and leaves _main at
		// the top.
		if (_tcfg.get("align").equals("top")){
			p1.leftMargin = 0;
			p1.width = _width;
			p1.height = _tab._ih + _sttop;
			p1.topMargin = 0;
			tabvh = p1.height;
		}else{
			p1.leftMargin = 0;
			p1.width = _width;
			p1.height = _tab._ih;
			p1.topMargin = _app_height - p1.height;
		}
		_tab.setLayoutParams(p1);
		
		RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
		p2.leftMargin = 0;
		p2.topMargin = 0;
		p2.width = _width;
		p2.height = _screen_height;
		_login.setLayoutParams(p2);
		_pop.setLayoutParams(p2);

		p1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
		p1.leftMargin = 0;
		p1.topMargin = tabvh;
		p1.width = _width;
		// _main gets the background height minus any top bar.
		p1.height = _bg_height - tabvh;
		_main.setLayoutParams(p1); //sub-view location

		if(_menuLeft != null) {
			ViewHelper.onResize(_lvid);
		}

		// Tab layouts, the login and pop layers and every controller except the map take the full
		// width and screen height.
		for(RelativeLayout it : _used) {
			it.setLayoutParams(p2);
		}

		for(ConfigController ctl : _ctls) {
			// The map controller gets its own full-screen parameters before resizing.
			if(_mapctrl == ctl){
				p.leftMargin = 0;
        		p.topMargin = 0;
        		p.width = _width;
        		p.height = _screen_height;
				ctl.setLayoutParams(p);
				ctl.onResize();
			}else {
				ctl.setLayoutParams(p2);
				ctl.onResize();
			}
		}
		// Pushed controllers in _ctrls are resized too.
		for(ConfigController ctl : _ctrls) {
			ctl.setLayoutParams(p2);
			ctl.onResize();
		}
		resizeShowView();
		
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		Log.e("UtilsApp.checkWnd ", "onWindowFocusChanged MainActivity  ");
		// MyApplication.gsActive follows window focus; gsFirst is cleared the first time focus is
		// gained.
		MyApplication.gsActive = hasFocus;
		if(hasFocus) {
			if(gsFirst) {
				gsFirst = false;
			}
		}		
	}
	boolean gsFirst = true;
	
	boolean initpush = false;
	protected void initPush(){
		// Runs once per activity instance: third-party setup, an optional greeting sound from
		// application.sys.hellow, then push registration.
		if(initpush) return ;
		initpush = true;
        MyApplication.getInstance().loadThird(MainActivity.this);
        if(!UtilsApp.gsAppCfg().get("application.sys.hellow").isEmpty()){
        	MediaUtil.onMP(UtilsApp.gsAppCfg().get("application.sys.hellow"), this, 1);
        }
        PushUtils.mainRegPush();
	}
	

    long tn = 0;
	@Override
	protected void onResume() {
		super.onResume();
        long tnow = System.currentTimeMillis();
        // onResume calls within 1.5 s of the last handled one only restart the device query and
        // wake-up stopped in onPause. None of the other refresh, query or login checks below run
        // for them. tn starts at 0, so the first resume always runs.
        if(tnow - tn < 1500) {
            ControllerHelper.startWakeUp();
            setDevQuery(1);
            startDevQuery();
            return;
        }
        // The time is stored only for full resumes, so the 1.5 s window counts from the last full
        // one.
        tn = tnow;

        UtilsApp.checkAppStatus();
        UtilsField.checkAppStatus();

		Log.i("lzhMainActivity","onResume"+ConfigActivity._width+" : "+ConfigActivity._app_height);
        UtilsDialog.hideWaiting();
        ControllerHelper.resetStack(MainActivity.this);//重新启启动剩余控制器队列
        ControllerHelper.startWakeUp();

        MyApplication.getInstance().restartBleScan();

        SendTcpStatus.checkConnect(System.currentTimeMillis());
		//刷新时间戳
        UtilsVar.setLong("203100_get", System.currentTimeMillis() / 1000);
        SendAction.queryDevSt();

        //强制竖屏显示
        try{
            // Reapplies portrait if the orientation changed; on API 26 the override makes this
            // call do nothing.
            if(getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }catch(Exception e){
        }

        // Role ids containing R025 call listtermst, other non-empty roles listinstst; an empty
        // role calls neither.
        if(!UtilsField.roleid().isEmpty()) {
        	if(UtilsField.roleid().contains("R025")){
        		SendAction.listtermst();
            }else {
            	SendAction.listinstst();
            }
        }
		setDevQuery(1);
		startDevQuery();
		SendAction.appCheck();

        // Login checks run only after the first build. Without a login checkLogin(true) runs; with
        // a login but no current device, the login controller is shown only when ssk or uid is
        // empty.
        if(_initmain){
            if(UtilsField.login() <= 0){
                checkLogin(true);
            }else{
                if(UtilsField.curdev() == null){
                    Log.e("UtilsApp.load ","Command send ");
                    if (UtilsField.ssk().isEmpty() || UtilsField.uid().isEmpty()) {
                        ControllerHelper.showLogin("LoginController");
                    }
                }
            }
        }
		// The visible tab gets viewDidAppear and onResume on every full resume.
		if(_cursel >= 0 && _cursel < _used.size()) {
        	_ctls.get(_cursel).viewDidAppear();
            _ctls.get(_cursel).onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Field data is saved, and the speech recognizer released when voice is in use, only once
		// a layout has been loaded.
		if(_loaded){
			UtilsField.save();
            if(_voice){
                SpeechRecognizer.destory();
            }
		}
		if(_mapctrl != null) {
			_mapctrl.onPause();
		}

        // _leaftime records when the activity paused; device queries and wake-up stop here and
        // onResume restarts them.
        _leaftime = System.currentTimeMillis();
		stopDevQuery();
        ControllerHelper.stopWakeUp();
	}
	
	@Override
	public void viewDidAppear()  {
		if(_mapctrl != null) {
			_mapctrl.viewDidAppear();
		}
		// Only a valid _cursel is forwarded, so nothing reaches the tabs before the first one is
		// chosen.
		if(_ctls.size() > 0 && _cursel < _ctls.size() && _cursel >= 0)
			_ctls.get(_cursel).viewDidAppear();
	}
	@Override
	public void viewDidDisappear() {
		if(_mapctrl != null) {
			_mapctrl.viewDidDisappear();
		}
	}
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled in a fixed order, each step consuming the key: close the drawer, remove
        // a visible pop widget, close an input window, pop the pushed controllers, send login from
        // a visible login layer whose pushed controller is not LoginController, pop inside the
        // visible tab, then the exit check.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(sidingNav != null){
                if(sidingNav.isMenuOpened()){
                    sidingNav.closeMenu(true);
                    return true;
                }
            }

            if(_pop != null) {
                if(_pop.getVisibility() == View.VISIBLE) {
                    removeWidget();
                    return true;
                }
            }
            if(ActionMngInput.closeWnd()){
                return true;
            }
            if(_ctrls.size() > 0 && _ctrlpush != null) {
            	// When the pushed controller has nothing of its own to pop, the controller itself
            	// is popped.
            	if(!_ctrlpush.popController()) {
					popController(true);
				}
                return true;
            }

            if(_login != null) {
                if(_login.getVisibility() == View.VISIBLE) {
                    if(_ctrlpush != null) {
                    	if(!_ctrlpush.getTitle().equals("LoginController")) {						
							SendAction.login();
                    		return true;
						}
                    }
                }
            }

			if(!_ctls.isEmpty() && _cursel >= 0 && _cursel < _ctls.size()){
				ConfigController near = _ctls.get(_cursel);
				if(near.popController()) {
					return true;
				}
			}
            long currentTime = System.currentTimeMillis();

            // A second press exits only if it comes more than 20 ms and less than 2 s after the
            // first: a press 800 ms later exits, while one after 2 s or within 20 ms shows the
            // tooltip again and restarts the window.
            if ((currentTime - this.currentTime >= 2000) || (currentTime - this.currentTime <= 20)) { //2s内按两下就退出
                ToastUtil.makeText(this, Lang.get("lang.sys.tooltip.exit"),Toast.LENGTH_SHORT, -1);
                this.currentTime = currentTime;
                return true;
            } else {
                // The login state is cleared and saved before the process ends.
                UtilsField.setLogin(0);
                UtilsField.save();
                System.exit(0);
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    
	@Override
	public void onDestroy() {
        // Receiver and observer are removed before super.onDestroy; speech and the map controller
        // are released after it.
        NetStateChangeReceiver.unRegisterReceiver(this);
        getContentResolver().unregisterContentObserver(mNavigationBarObserver);
		super.onDestroy();
		SpeechRecognizer.destory();  
		
		if(_mapctrl != null) {
			_mapctrl.onDestroy();
		}		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
    /**
     * Called at the end of onResize and returns without doing anything.
     */
    public void resizeShowView() {
    	return ;
    }

    /**
     * Holds the _tabs key of a tabitem; a click, or the simulated click in initTabView with a null
     * view, selects that tab.
     */
    class TabClickListener implements View.OnClickListener {
    	int _idx;
		public TabClickListener(int idx) {
			_idx = idx;
		}
		@Override
		public void onClick(View v) {
			setTabItem(_idx);
		}
    }
    
    class TabItem
    {
    	/**
    	 * Horizontal slot in the bar, which onTabAdjustLayout multiplies by the slot width for the
    	 * left margin.
    	 */
    	int _idx;
    	/**
    	 * 1 for voice items and 0 otherwise; onTabAdjustItem gives type 1 the image-only layout.
    	 */
    	int _type;
    	ImageView _img;
    	TextView _txt;
		RelativeLayout _lay;
    	TabClickListener _clk;
		
		/**
		 * Controller view id for tabitem entries; tabbtn clicks use the one stored at key 0.
		 */
		int _vidx; //view idx
		TreeNode _cfg;
    }
}
