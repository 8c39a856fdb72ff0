/*
 * Hosts one configured controller screen in portrait mode. On create or on a new intent, it reads
 * the widget, layout, controller and orivid extras, takes the layout from the app config key
 * "<widget>.layout" when none is given, and registers with ControllerHelper. The first onResume
 * builds the views through initMain: it inflates the layout, binds the shared container fields,
 * sizes the tips bar and creates the named controller. Later lifecycle calls are passed on to that
 * controller, and device querying starts on resume and stops on pause whenever _updst is nonzero.
 * The activity also acts as a WebView JavaScript bridge and passes file-picker results to a static
 * callback.
 */
package com.mivenex.Activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.FileSelectUtils;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.StatusBarUtils;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.export.UtilsDialog;
import com.mivenex.jbs.R;

public class PushActivity extends ConfigActivity {
    /**
     * Request code for file selection; onActivityResult hands the returned Uri to _fileCall only
     * for this code.
     */
    public static final int RESULT_FILE = 0x100;
    /**
     * onActivityResult accepts this code but does nothing with it.
     */
    public static final int RESULT_OTHER = 0x200; // request code
    private static final String DECODED_CONTENT_KEY = "codedContent";

    /**
     * Names of the widget, layout and controller taken from the intent; onSaveInstanceState saves
     * them and onRestoreInstanceState reads them back.
     */
    String _swidget, _slayout, _scontrol;
    /**
     * Comes from the "orivid" extra, default 0, and reaches the controller through setOriVid in
     * init.
     */
    int _orvid;
    public WebView _webview;
    /**
     * Set by init once the tips bar is laid out; onResume calls checkLogin only when this is true
     * and _root is bound.
     */
    public boolean _inited = false;
    int gsNavbar = 0;
    boolean _resume = false;
    /**
     * Recomputes the screen size when notified. On Android 11 and later it installs an insets
     * listener on the decor view, so reinitSize gets the current WindowInsets, which are also kept
     * in _insets. Older versions call reinitSize without insets.
     */
    private ContentObserver mNavigationBarObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                View root = getWindow().getDecorView();
                root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsets onApplyWindowInsets(View v, WindowInsets windowInsets) {
                        reinitSize(windowInsets);
                        _insets = windowInsets;
                        return windowInsets;
                    }
                });
                // Makes the system send insets again, so the new listener runs now instead of
                // waiting for the next inset change.
                root.requestApplyInsets();
            }
            else {
                reinitSize();
            }
        }
    };
    /**
     * Static, so it is shared by every instance; onActivityResult calls it with the picked Uri, or
     * with null when the result carries no Uri.
     */
    public static FileSelectUtils.Call _fileCall; // 文件选择回调

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the application status is -1, the activity closes before it reads any config or
        // intent data.
        if (MyApplication.appStatus==-1) {
            this.finish();
            return;
        }
        try {
            // Forces portrait mode; the empty catch swallows any exception, and the orientation is
            // then left as it was.
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        catch (Exception e) {}
        //设置当前窗口全屏
        StatusBarUtils.transparencyBar(this);
        // Only the exact config value "light" switches on light status-bar mode; any other value
        // leaves the default.
        if (UtilsApp.gsAppCfg().get("application.window.statusbar").equals("light")) {
            StatusBarUtils.setLightStatusBar(this,true);
        }
        Intent intent = getIntent();
        _swidget = intent.getStringExtra("widget");
        _slayout = intent.getStringExtra("layout");
        _scontrol = intent.getStringExtra("controller");
        _orvid = intent.getIntExtra("orivid", 0);
        // Example: widget "order" with no layout extra makes _slayout the config value of
        // "order.layout".
        if (_slayout==null||_slayout.isEmpty()) {
            _slayout = UtilsApp.gsAppCfg().get(_swidget+".layout");
        }
        ControllerHelper.showActivity(this);
    }

    /**
     * Repeats onCreate's setup for the new intent. _loaded is already true, so the next onResume
     * does not call initMain again.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);  // intent 更新
        if (MyApplication.appStatus==-1) {
            this.finish();
            return;
        }
        try {
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        catch (Exception e) {}
        //设置当前窗口全屏
        StatusBarUtils.transparencyBar(this);
        if (UtilsApp.gsAppCfg().get("application.window.statusbar").equals("light")) {
            StatusBarUtils.setLightStatusBar(this,true);
        }
        // After setIntent above, getIntent returns the new intent, so these extras replace the
        // earlier ones.
        Intent katintent = getIntent();
        _swidget = katintent.getStringExtra("widget");
        _slayout = katintent.getStringExtra("layout");
        _scontrol = katintent.getStringExtra("controller");
        _orvid = katintent.getIntExtra("orivid", 0);
        if (_slayout==null||_slayout.isEmpty()) {
            _slayout = UtilsApp.gsAppCfg().get(_swidget+".layout");
        }
        ControllerHelper.showActivity(this);
    }

    @Override
    public void onResize() {
        // Runs only after init has created a controller. It stretches the login, pop, main and
        // controller layers from the origin to MainActivity's width and screen height, then lets
        // the controller lay itself out again.
        if (_ctrl!=null&&_main!=null) {
            new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // 设置控件参数
            params.leftMargin = 0;
            params.topMargin = 0;
            params.width = MainActivity._width;
            params.height = MainActivity._screen_height;
            _login.setLayoutParams(params);
            _pop.setLayoutParams(params);
            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // 设置控件参数
            params1.leftMargin = 0;
            params1.topMargin = 0;
            params1.width = MainActivity._width;
            params1.height = MainActivity._screen_height;
            _main.setLayoutParams(params1);
            _ctrl.setLayoutParams(params1);
            _ctrl.onResize();   // 需要再计算
        }
    }

    private void initMain() {
        // The order matters: the layout must be inflated before findView binds ids, and init uses
        // the bound views. _loaded is set last so that onResume runs this once.
        setContentView(R.layout.fragment_push);
        findView();
        init();
        initView();
        _loaded = true;
    }

    private void findView() {
        _root = findViewById(R.id.root);
        _main = findViewById(R.id.main);
        _login = findViewById(R.id.login);
        _pop = findViewById(R.id.pop);
        _tips = findViewById(R.id.tips);
        _map = findViewById(R.id.map);
        _push = findViewById(R.id.pushctl0);

        _root.setBackgroundColor(getResources().getColor(R.color.white));
    }

    private void init() {
        // Starts with only the main layer visible; login, pop and tips stay hidden until other
        // code shows them.
        _login.setVisibility(View.GONE);
        _pop.setVisibility(View.GONE);
        _tips.setVisibility(View.GONE);
        _main.setVisibility(View.VISIBLE);
        _tips.setClickable(true);
        TreeNode tnTips = UtilsApp.gsAppCfg().node("widget.root.tips");
        Rect rcView = new Rect();
        rcView.left = 0;
        rcView.top = 0;
        rcView.right = _width;
        // The rectangle passed to the view creator is full width and a fixed 300 tall, whatever
        // height is computed for the tips bar below.
        rcView.bottom = 300;
        _tips._iw = _width;
        // Scales the configured tips width to the screen. Example: screen 1080, configured width
        // 750 and height 100 give _sx 1.44 and _ih 144. A configured width that is not positive
        // falls back to a scale of 1.
        if (tnTips.getInt("width") > 0) _tips._sx = (float) _width / tnTips.getInt("width");
        else _tips._sx = 1.0f;
        _tips._ih = (int) (_tips._sx * tnTips.getInt("height"));
        _tips._sy = 1.0f;
        _tips._vw = tnTips.getInt("width");
        _tips._vh = tnTips.getInt("height");
        _tvid = ViewHelper.create(_widget, tnTips, _tips, rcView);
        // 设置控件参数
        RelativeLayout.LayoutParams paramsTips = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        paramsTips.leftMargin = 0;
        paramsTips.width = ConfigActivity._width;
        // Places the tips bar below the status-bar offset _sttop, at the scaled height.
        paramsTips.topMargin = ConfigActivity._sttop;
        paramsTips.height = _tips._ih;
        _tips.setLayoutParams(paramsTips);
        _tips.setOnClickListener(tipsClick);

        _inited = true;

        // The controller is built from the controller and widget names; when it returns null, the
        // main layer stays empty and the lifecycle forwarding below is skipped.
        _ctrl = ControllerHelper.createControler(_scontrol, _swidget, this);
        if (_ctrl != null) {
            _main.addView(_ctrl);
            // Gives the controller this activity and the orivid value before it is told it has
            // appeared.
            _ctrl._activity = this;
            _ctrl.setOriVid(_orvid);
            // view did appear
            _ctrl.viewDidAppear();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("lzhMainActivity","onResume");
        // Closes any waiting dialog left open by the screen that launched this one.
        UtilsDialog.hideWaiting();  // hide wating
        ControllerHelper.checkTop(this);
        // Only the first resume builds the views; later resumes reuse them.
        if (!_loaded) {
            initMain();
        }
        CmdHelper.restartCheck();
        if (_inited&&_root!=null) {
            // _resume is set before checkLogin(true) runs.
            _resume = true;
            checkLogin(true);
        }
        if (_ctrl!=null) {
            // view did appear
            _ctrl.viewDidAppear();
            _ctrl.onResume();
        }
        // Restarts device querying on each resume; onPause stops it under the same _updst check.
        if (_updst!=0) {
            setDevQuery(_updst);
            startDevQuery();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // view did disappear
        if (_ctrl!=null) {
            _ctrl.viewDidDisappear();
            _ctrl.onPause();
        }
        //更新应用离线前台释放的实际
        try {
            // Records when the app left the foreground on the main activity. If _mainAct is null,
            // the NullPointerException is caught and no time is recorded.
            ConfigActivity._mainAct._leaftime = System.currentTimeMillis();
        }
        catch (NullPointerException e) {}
        if (_updst!=0) {
            stopDevQuery();
        }
    }

    // 返回键: 先关闭弹出层, 否则返回上一级控制器或关闭窗口
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // This test runs before the key code is checked, so any key pressed while the pop layer is
        // visible removes the widget and is consumed.
        if (_pop!=null&&_pop.getVisibility() == View.VISIBLE) {
            removeWidget();
            return true;
        }else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The map controller takes priority over _ctrl; when the controller's popController
            // returns false, the activity finishes.
            if (_mapctrl!=null) {
                if (!_mapctrl.popController()) this.finish();
            }
            else {
                if (_ctrl!=null) {
                    if (!_ctrl.popController()) this.finish();
                }
            }
            // The back key is always consumed, even when no controller exists.
            return true;
        }
        else{
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onDestroy() {
        // Frees the map, hides any dialog, unregisters the controller from updates and
        // notifications, and finally removes this activity from ControllerHelper.
        super.onDestroy();
        // 释放地图
        if (_mapctrl!=null) _mapctrl.onDestroy();
        // hide dialog
        hideDialog();
        // 释放其它
        if (_ctrl!=null) {
            ControllerHelper.unregUpdate(_ctrl);
            ControllerHelper.unregNotify(_ctrl);
        }
        // 清理控制器
        ControllerHelper.finishActivity(this);
    }

    @Override
    public void setCallView(IViewCreator view) {
        _callView = view;
    }
    @Override
    public void invCallView(String code) {
        if (_callView!=null) {
            _callView.setField(code);
            _callView = null;
        }
    }

    // 文件选择回调
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("lzhonActivityResult","@Override");
        Uri uri;
        switch (requestCode) {
            case RESULT_FILE:
                // A cancelled or failed selection does not call the callback at all, while a
                // successful result with no Uri passes null.
                if (resultCode == Activity.RESULT_OK) {
                    uri = data.getData();
                    if (uri == null) {
                        if (_fileCall != null) {
                            _fileCall.onFileSelect(null);
                        }
                        return;
                    }
                    if (_fileCall != null) {
                        _fileCall.onFileSelect(uri);
                    }
                }
                break;
            case RESULT_OTHER:
                break;
            default:
                break;
        }
    }

    // 如果重写了该方法，交给父类处理
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // webview 处理方法
    // webview 调用java 方法
    @JavascriptInterface
    public void actionFromJsScanCode() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }
    @JavascriptInterface
    public void actionFromJsShowLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 网络加载中
                UtilsDialog.showWaiting();
            }
        });
    }
    @JavascriptInterface
    public void actionFromJsHideLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 网络加载完成
                UtilsDialog.hideWaiting();
            }
        });
    }
    @JavascriptInterface
    public void actionFromJsCloseWnd() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 关闭当前窗口
                PushActivity.this.finish();
            }
        });
    }
    @JavascriptInterface
    public void actionFromJsCloseWnd(String titles, String msgs) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 关闭当前窗口, 弹出提示
                UtilsDialog.showAlert(titles, msgs, Lang.get("lang.common.keys.ok"), hClose);
            }
        });
    }
    @JavascriptInterface
    public void actionFromJsGetSwap(String keys) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_webview!=null) {
                    if (keys.equals("llat")) {
                        _webview.loadUrl("javascript:setSwap('"+keys+"','"+ UtilsApp.gsRuntime().get("location.phlat")+"')");
                    }
                    else if (keys.equals("llng")) {
                        _webview.loadUrl("javascript:setSwap('"+keys+"','"+ UtilsApp.gsRuntime().get("location.phlng")+"')");
                    }
                    else _webview.loadUrl("javascript:setSwap('"+keys+"','"+ UtilsApp.gsSwap().get(keys)+"')");
                }
            }
        });
    }
    // 处理提示
    Handler hClose=new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            PushActivity.this.finish();    // close
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the three names so onRestoreInstanceState can set them back after the activity is
        // recreated.
        super.onSaveInstanceState(outState);
        outState.putString("_swidget",this._swidget);
        outState.putString("_slayout",this._slayout);
        outState.putString("_scontrol",this._scontrol);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        _swidget = savedInstanceState.getString("_swidget");
        _slayout = savedInstanceState.getString("_slayout");
        _scontrol = savedInstanceState.getString("_scontrol");
    }

    @Override
    public int getIcon() {
        return R.drawable.loading;
    }
}
