/*
 * Base activity that hosts a layered UI of ConfigController views: pushed controllers stack in the
 * static _ctrls list inside the _push layer, login-type screens replace the content of the _login
 * layer, one popup at a time lives in _pop, and a timed notice is shown in _tips. Screen metrics
 * are computed by getScreenInfo and the reinitSize overloads into static fields shared by every
 * instance, persisted through UtilsVar and the instance bundle, and read back through width(),
 * appheight() and the other static getters. checkLogin decides whether a login, touch-ID or
 * gesture screen must come up before content, and popController runs it again once the stack
 * empties. The activity also runs a repeating device-status query on the main looper, routes
 * activity results for scanning, file choosing, photo picking, capture and cropping, and requests
 * Bluetooth permissions before asking to enable the adapter. Hooks such as onResize, reshowMain,
 * lockMenu and switchMenu have empty bodies in this class.
 */
package com.mivenex.Controller;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.blankj.utilcode.util.ScreenUtils;
import com.mivenex.Activity.MainActivity;
import com.mivenex.Activity.SplashActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.SendAction;
import com.mivenex.Utils.Base64Encoder;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.FileSelectUtils;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsLoding;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TabRelativeLayout;
import com.mivenex.ViewCreator.CreatorAbsWebview;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.export.UtilsDialog;
import com.mivenex.export.UtilsVar;
import com.mivenex.jbs.R;
import com.mivenex.payment.PayUtils;
import com.mivenex.payment.WXPayUtil;

import evan.wang.ClipImageActivity;
import evan.wang.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

public class ConfigActivity extends FragmentActivity implements ViewTreeObserver.OnGlobalLayoutListener
{
  /**
   * Intent extra name read in onActivityResult for request code 0 to get the scanned text that is
   * passed on to invCallView.
   */
  public final String DECODED_CONTENT_KEY = "codedContent";

  /**
   * Static, so the stack of pushed controllers is shared by all ConfigActivity instances; the last
   * element is the front controller, the one that onResume and onPause notify and that
   * popController takes down.
   */
  protected static List<ConfigController> _ctrls = new ArrayList<ConfigController>(); //各层级的主控制器

  public static ConfigActivity _topActivity   = null;
  public static MainActivity _mainAct  = null;
  public static TreeNode _tcfg = null;

  /**
   * Maps an image name to the time in milliseconds it was last stored locally; a TreeMap keeps one
   * entry per name, so storing the same name again only refreshes its time.
   */
  public static Map<String, Long>  _tlocalimg = new TreeMap<>(); //本地缓存图片
  public static void  setLocalImg (String img) {
    _tlocalimg.put(img, System.currentTimeMillis());
  }
  /**
   * A name never passed to setLocalImg reads as 0, which callers can compare against real
   * timestamps.
   */
  public static long getLocalImg(String img) {
    if (_tlocalimg.get(img) != null) {
      return _tlocalimg.get(img);
    }
    return 0;
  }

  /**
   * Only empties the used and unused tab-layout lists; the views themselves are not removed from
   * any parent here.
   */
  public  void   resetUI(){
    _used.clear();
    _unused.clear();
  }

  /**
   * Set to this in onCreate; lockView, showLogin, topController and popController treat null as
   * not yet created and return early.
   */
  public ConfigActivity _activity = null;     //本地主控制器
  public ConfigController _ctrl   = null;     //本地主控制器

  public FormWebController _webctrl       = null; //网页原生事件控制器
  public CreatorAbsWebview _abswebview    = null; //网页原生事件控制器
  public IViewCreator _callView    = null; //网页原生事件控制器

  /**
   * Open popup controller; addWidget compares its title with the next one to toggle the same popup
   * closed on a second call.
   */
  protected ConfigController _ctrlpop   = null;  //弹出的菜单
  /**
   * Front controller: set by pushController and showLogin, and reset by popController to the new
   * top of _ctrls or left null when the stack empties.
   */
  protected ConfigController _ctrlpush  = null;  //前台的主控制器

  public FrameLayout    framelayout= null;
  public WebView        _webview  = null;
  public View           _map      = null;
  public ConfigController _mapctrl = null;

  public Context  _context = null;

  public Bundle         _savedInstanceState = null;

  public  Dialog        _dlg  = null;

  protected MyRelativeLayout _tips = null;

  public RelativeLayout  _root   =null; //非必须  部分页面显示标题
  public RelativeLayout  _login =null; //非必须  登录框控制器
  public RelativeLayout  _pop   =null; //弹出菜单层控制器
  public MyRelativeLayout _push  =null; //非必须  推出层控制器
  public MyRelativeLayout _push2 =null; //非必须  未配置某个tabbar的面板载体字段默认值(有一些操作复杂精准的在这里兼容)
  public MyRelativeLayout _tab   =null; //必须  tabbar菜单控制器、

  public TabRelativeLayout _layout0 =null; //非必须
  public TabRelativeLayout _layout1 =null; //非必须
  public TabRelativeLayout _layout2 =null; //非必须
  public TabRelativeLayout _layout3 =null; //非必须
  public TabRelativeLayout _layout4 =null; //非必须
  public TabRelativeLayout _layout5 =null; //非必须

  public MyRelativeLayout _main  =null; //必须  第一层(首页)内容控制器

  protected MyRelativeLayout _main_bg ;
  protected MyRelativeLayout  _main_fg ;
  public RelativeLayout  _tabbg   =null; //必须  tabbar背景 控制在iphoneX等机型 底部黑东西修正

  protected TreeNode _main_fg_cfg = new TreeNode();
  protected int _main_fg_vid = 0;
  protected TreeNode _main_cfg = new TreeNode();
  protected int _main_vid = 0;

  public int gsNavigationBarIsMin = 0;

  /**
   * Tab layouts in use and spare; resetUI clears both lists together.
   */
  public List<TabRelativeLayout> _used = new ArrayList<TabRelativeLayout>();
  public List<TabRelativeLayout> _unused = new ArrayList<TabRelativeLayout>();

  public String _maptype = "";
  public boolean _resume = false;
  /**
   * _h, _r and _htips are static, so one tip timer exists across instances: showTips cancels the
   * previous _r and notifies the previous _htips before installing new ones.
   */
  static Handler _h = new Handler(Looper.getMainLooper());

  static  Runnable _r;
  protected static Handler _htips = null;

  protected TreeNode _widget  = new TreeNode(); //组件配置

  /**
   * Field id passed to ViewHelper.updateField when the tip text changes; starts at -1.
   */
  protected int _tvid    = -1;

  /**
   * Screen metrics in pixels, static and shared by every instance; written by getScreenInfo and
   * the reinitSize overloads, saved in onSaveInstanceState and read back in
   * onRestoreInstanceState.
   */
  public static int _width = 0;
  public static int _app_height = 0;
  public static int _screen_height = 0;
  public static int _nav_height = 0;

  public static int _tabform_height2 = 0;
  public static int _bg_height = 0;

  public static int _left = 0;
  public static int _sttop = 0;
  public static int _twidth    = 0;
  public static int _theight   = 0;

  /**
   * Prefers an explicitly set _topActivity and falls back to _mainAct; returns null when neither
   * is set.
   */
  public static ConfigActivity topActivity() {
    if (_topActivity != null) return _topActivity;
    return _mainAct;
  }

  public static int width() {
    return _width;
  }
  public static int appheight() {
    return _app_height;
  }
  public static int screenheight() {
    return _screen_height;
  }
  /**
   * Screen height minus navigation-bar height, e.g. 2400 - 126 = 2274; unlike _app_height it is
   * never reduced by the status bar, which reinitSize() may subtract.
   */
  public static int formheight(){
    return ( _screen_height-_nav_height);
  }
  public static int tabFormheight(){
    return _tabform_height2;
  }


  /**
   * Posts reshowMain to MainActivity._mainAct's UI thread, so it may be called from any thread but
   * needs _mainAct to be set.
   */
  public void updMain() {
    MainActivity._mainAct.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        reshowMain();
      }
    });
  }

  //获取屏幕高度
  public  void  getScreenInfo(){
    WindowManager wm=(WindowManager) MyApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
    Point point = new Point();
    wm.getDefaultDisplay().getRealSize(point);


    // On Android Q and later the cutout's safe top and bottom insets are added to the display size
    // so the stored height also covers the cutout area; exceptions while reading the cutout leave
    // both insets at 0.
    Display display = getWindowManager().getDefaultDisplay();
    int topInset = 0;
    int bottomInset = 0;
    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){
      try {
        DisplayCutout cutout = display.getCutout();
        if(cutout != null){
          cutout.getBoundingRectTop();
          cutout.getBoundingRectBottom();
          topInset = cutout.getSafeInsetTop();
          bottomInset = cutout.getSafeInsetBottom();
        }
      }
      catch (NullPointerException e){
        e.printStackTrace();
      }
      catch (Exception e){
        e.printStackTrace();
      }
    }

    //不为0 那么采纳
    Point outPoint = new Point();
    display.getSize(outPoint);
    // Only grows _screen_height: a reading smaller than the stored one is ignored. The shorter
    // side becomes the width, e.g. a landscape reading of 2340x1080 with no insets gives _width
    // 1080 and _screen_height 2340. onResize runs after every positive reading, changed or not.
    if (outPoint.x > 0 && outPoint.y > 0) {
      if (_screen_height < outPoint.y + topInset + bottomInset) {
        if (outPoint.y > outPoint.x) {
          _width = outPoint.x;
          _screen_height = outPoint.y + topInset + bottomInset;
        } else {
          _width = outPoint.y;
          _screen_height = outPoint.x + topInset + bottomInset;
        }
      }
      onResize();
      Log.e("_screen_height re",""+_screen_height);
    }
  }



  /**
   * Keeps at most one dialog: any previous one is dismissed before the new one is stored and
   * shown; an exception from show() is swallowed, leaving _dlg set to the new dialog.
   */
  public synchronized void showDialog(Dialog dl) {
    if (_dlg != null) {
      _dlg.dismiss();
      _dlg = null;
    }
    _dlg = dl;
    try {
      dl.show();
    }
    catch(Exception ex){
    }
  }
  public void hideDialog() {
    if (_dlg != null) {
      _dlg.dismiss();
      _dlg = null;
    }
  }

  public boolean isForceground() {
    return  _forceground;
  }

  /**
   * Fades from 20% to full opacity over 500 ms and keeps the last frame; getHideAlphaAnimation
   * runs the same fade in reverse.
   */
  public static Animation getShowAlphaAnimation() {
    AlphaAnimation  anim = new AlphaAnimation(0.2F, 1.0F);
    anim.setDuration(500L);
    anim.setFillAfter(true); //动画结束后停留在最后一帧
    anim.setFillBefore(true);
    anim.setRepeatCount(0); //不重复
    return  anim;
  }
  public static  Animation getHideAlphaAnimation() {
    AlphaAnimation anim = new AlphaAnimation(1.0F, 0.2F);
    anim.setDuration(500L);
    anim.setFillAfter(true); //动画结束后停留在最后一帧
    anim.setFillBefore(true);
    anim.setRepeatCount(0); //不重复
    return anim;
  }

  //动画构建
  public static Animation getShowAnimation() {
    TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0F,
      Animation.RELATIVE_TO_SELF, 0.0F,
      Animation.RELATIVE_TO_SELF, 0.0F,
      Animation.RELATIVE_TO_SELF, 0.0F);
    anim.setDuration(500L);
    return anim;
  }
  /**
   * Slides the view from its place out by one width to the right; pushController's counterpart
   * uses getShowAnimation for entry.
   */
  public static Animation getHideAnimation() {
    TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F,
      Animation.RELATIVE_TO_SELF, 1.0F,
      Animation.RELATIVE_TO_SELF, 0.0F,
      Animation.RELATIVE_TO_SELF, 0.0F);
    anim.setDuration(500L);
    return anim;
  }
  /**
   * Slides out to the left by one width; pairs with getShowMainAnimation, which enters from the
   * right, for forward navigation.
   */
  public static Animation getHideMainAnimation() {
    TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F,
      Animation.RELATIVE_TO_SELF, -1.0F,
      Animation.RELATIVE_TO_SELF, 0.0F,
      Animation.RELATIVE_TO_SELF, 0.0F);
    anim.setDuration(500L);
    return anim;
  }
  public static Animation getShowMainAnimation() {
    TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0F,
      Animation.RELATIVE_TO_SELF, 0.0F,
      Animation.RELATIVE_TO_SELF, 0.0F,
      Animation.RELATIVE_TO_SELF, 0.0F);
    anim.setDuration(500L);
    return anim;
  }
  /**
   * Same right-hand slide as getHideAnimation; paired with getLeftShowMainAnimation, which enters
   * from the left, it gives the backward direction.
   */
  public static Animation getLeftHideMainAnimation() {
    TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F,
      Animation.RELATIVE_TO_SELF, 1.0F,
      Animation.RELATIVE_TO_SELF, 0.0F,
      Animation.RELATIVE_TO_SELF, 0.0F);
    anim.setDuration(500L);
    return anim;
  }
  public static Animation getLeftShowMainAnimation() {
    TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0F,
      Animation.RELATIVE_TO_SELF, 0.0F,
      Animation.RELATIVE_TO_SELF, 0.0F,
      Animation.RELATIVE_TO_SELF, 0.0F);
    anim.setDuration(500L);
    return anim;
  }
  /**
   * Moves the view down by one of its own heights over 390 ms; showTips plays it when the tip
   * appears.
   */
  public static Animation getPopDownAnimation() {
    TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F,
      Animation.RELATIVE_TO_SELF, 0.0F,
      Animation.RELATIVE_TO_SELF, 0.0F,
      Animation.RELATIVE_TO_SELF, 1.0f);
    anim.setDuration((long) 390);
    return anim;
  }
  /**
   * Starts one height below and moves up into place over 390 ms; hideTips plays it when hiding
   * with animation.
   */
  public static Animation getPopUpAnimation() {
    TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F,
      Animation.RELATIVE_TO_SELF, 0.0F,
      Animation.RELATIVE_TO_SELF, 1.0F,
      Animation.RELATIVE_TO_SELF, 0.0F);
    anim.setDuration((long) 390);
    return anim;
  }

  /**
   * An appStatus of -1 starts SplashActivity and finishes this activity, returning false so the
   * caller can stop its own setup.
   */
  public  boolean  checkAppStatus(){
    if (MyApplication.appStatus == -1) {
      startActivity(new Intent(this, SplashActivity.class));
      finish();
      return false;
    }
    return  true;
  }

  public View getMapView() {
    return _map;
  }

  //窗口Insets
  protected WindowInsets _insets = null;

  /**
   * Empty here; getScreenInfo calls it after every positive reading and reinitSize() only when the
   * screen grew.
   */
  public void onResize() {

  }

  /**
   * Inset-based variant of the size calculation; WindowInsets.Type needs API 30. The status-bar
   * top becomes _sttop and the navigation-bar bottom inset becomes _nav_height.
   */
  public int  reinitSize(WindowInsets ins){
    boolean isNavigationBarShow = ins.isVisible(WindowInsets.Type.navigationBars());
    Insets navbar = ins.getInsets(WindowInsets.Type.navigationBars());
    Insets tinset = ins.getInsets(WindowInsets.Type.statusBars());
    ins.getInsets(WindowInsets.Type.displayCutout());

    int screenHeight = ScreenUtil.getScreenRealHeight(this);
    _tcfg = UtilsApp.gsAppCfg().node("widget.root.tabbar");

    WindowManager wm = this.getWindowManager();
    DisplayMetrics outMetrics = new DisplayMetrics();
    wm.getDefaultDisplay().getMetrics(outMetrics);

    _width = outMetrics.widthPixels;
    _screen_height   = screenHeight;

    _sttop = tinset.top;

    // Screens wider than 9:17 have their width capped to a fixed fraction of the height, e.g.
    // 1600x2000 gives 0.8 > 0.529, so _width = 2000 * 0.4864865 = 972; a 1080x2400 screen (0.45)
    // keeps 1080.
    if ((1.0f * _width / screenHeight) > 9.0f / 17.0f) {
      _width = (int)(_screen_height * 0.4864865f);
    } else {
      _left = 0;
    }

    if (isNavigationBarShow) {
      _nav_height  =navbar.bottom;
    } else {
      _nav_height  = navbar.bottom ;
    }

    // Background height is the full screen; the app height excludes the navigation bar, e.g. 2400
    // - 126 = 2274.
    _app_height  = _screen_height - _nav_height;
    _bg_height   = _screen_height;

    //计算_height2
    if (!(_tcfg.get("tabheight").isEmpty()) && _tcfg.getInt("tabheight") == 0) _tabform_height2 = _app_height;
    else _tabform_height2 = (int)(_app_height - UtilsField.mainTabHeight(this, null));

    // Persists width and app height through UtilsVar so they are available outside this instance.
    UtilsVar.setWidth(_width);
    UtilsVar.setHeight(_app_height);
    UtilsVar.save();
    return 0;
  }

  protected void onNavigationBarStatusChanged() {
  }

  public int reshowMain() {
    return  0;
  }

  public void reinitSize(int top, int width, int tabwidth, int padding, int tabpadding, int tcolor) {
  }


  /**
   * Recomputes every static metric from ScreenUtil and ScreenUtils, falling back to stored values
   * when the root view is not laid out yet.
   */
  public void reinitSize() {
    //重新计算
    int heh = ScreenUtil.getNavHeight(this);
    _sttop = ScreenUtil.getStatusBarHeight(this);
    int statusHeight = _sttop;
    _tcfg = UtilsApp.gsAppCfg().node("widget.root.tabbar");

    View decorView = findViewById(R.id.root);

    // The root view's width is 0 before the first layout, so ScreenUtil.screnWidth stands in; a
    // zero real height falls back to the root view's height on Android O and later.
    int tempwidth = decorView.getRootView().getWidth();
    int tempH = ScreenUtil.getScreenRealHeight(this);
    if (tempH == 0) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) tempH =decorView.getHeight();
    }

    if (tempwidth <= 0) tempwidth = ScreenUtil.screnWidth;
    Log.e("_screen_height1 get",tempH+"s:"+ScreenUtils.getScreenHeight()+"t:"+_sttop+" a:"+ScreenUtils.getAppScreenHeight());

    // If either value is still not positive, both come from ScreenUtil's stored values so width
    // and height share one source.
    if (tempH <= 0 || tempwidth <= 0) {
      tempwidth = ScreenUtil.screnWidth;
      tempH = ScreenUtil.screnHeight;
    }

    Log.e("_screen_height get",""+tempH);
    boolean needupd = false;

    //平常情况下_width, _app_height ,_bg_height, _nav_height 恒定 如果发生改变后需要重新触发计算
    if (tempH > _screen_height && _screen_height > 0) {
      needupd = true;
    }

    //安卓手机华为和oppo特殊处理
    if (Distribute.isOPPO() || Distribute.isHuawei()) {
      if (!ScreenUtil.isNavigationBarShowing(this)) {
        heh = 0;
      }
    }

    // On these brands with API 33 or later the navigation height is derived instead, e.g. screen
    // 2400, app 2244, status 100 gives _nav_height 56 and _app_height 2344; a non-positive app
    // height falls back to the general path.
    if ((Distribute.isSamsum() || Distribute.isVivo() || Distribute.isHonro() || Distribute.isOPPO()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      int appheight = ScreenUtils.getAppScreenHeight();
      if (appheight > 0) {
        _screen_height = ScreenUtils.getScreenHeight();
        _nav_height     = ScreenUtils.getScreenHeight() - ScreenUtils.getAppScreenHeight() - _sttop;
        _app_height     = _screen_height - _nav_height  ;
        _width          = tempwidth;
      } else {
        _nav_height     = heh;
        _screen_height  = tempH;
        _app_height     = _screen_height - _nav_height  ;
        _width          = tempwidth;
      }
    } else {
      _nav_height     = heh;
      _screen_height  = tempH;
      _app_height     = _screen_height - _nav_height  ;
      _width          = tempwidth;
    }
    _bg_height= _screen_height;
    Log.e("_screen_height nre",""+_screen_height+" :a"+_app_height);

    //不悬浮
    if (!ScreenUtil.showFullScreen()) {
      _app_height -= statusHeight;
    }

    //保存
    UtilsVar.setWidth(_width);
    UtilsVar.setHeight(_app_height);
    UtilsVar.save();

     //计算_height2
    if (!(_tcfg.get("tabheight").isEmpty()) && _tcfg.getInt("tabheight") == 0) _tabform_height2 = _app_height;
    else _tabform_height2 = (int)(_app_height - UtilsField.mainTabHeight(this, null));

    // This cap comes after UtilsVar.save and the tab height, so both use the uncapped width; a
    // width wider than 9:16 of the screen height becomes half of it, e.g. 1600 over 2000 gives
    // 1000.
    if (1.0f * _width / _screen_height > (float)9 / 16) {
      _width = (int)(_screen_height * 0.5f);
    }
    // onResize runs only for the growth case detected above.
    if (needupd) onResize();

Log.i("lzhreinitSize width"," width="+_width+"  height="+_app_height+" s"+_screen_height);
  }

  //点击弹出层时关闭弹出菜单
  public void initView() {
    // Tapping the popup layer's background closes the popup through removeWidget.
    if (_pop != null) {
      _pop.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          removeWidget();
        }
      });
    }
  }

  public void switchMenu() {
  }

  public void viewDidAppear() {
  }

  public void viewDidDisappear() {
  }

  /**
   * Clears the waiting indicator and any popup, then pops the front controller with animation.
   */
  public void showMain() {
    hideWaiting();
    removeWidget();
    popController(true);
  }

  public int getIcon(){
    return  R.drawable.loading;
  }

  //控制开关动效
  private  UtilsLoding _loading = null;

  public void showLoading2(){
  }
  public void hideLoading2(){
  }

  /**
   * The UtilsLoding helper is created lazily by the first of showWaiting, addText, initLoadView or
   * initFlag; hideWaiting does nothing before that.
   */
  public void showWaiting() {
    if (_loading == null) _loading = new UtilsLoding(this);
    _loading.showWaiting();
  }
  public void hideWaiting() {
    if(_loading !=null){
      _loading.hideWaiting();
    }
  }
  public void addText(String text) {
    if (_loading == null) _loading = new UtilsLoding(this);
    _loading.addText(text);
  }

  public void initLoadView() {
    if (_loading == null) _loading = new UtilsLoding(this);
    _loading.initLoadView();
  }

  public void initFlag() {
    if (_loading == null) _loading = new UtilsLoding(this);
    _loading.initFlag();
  }

  /**
   * Returns the front controller only once _activity and _login exist; otherwise null even when
   * controllers are pushed.
   */
  public ConfigController  topController() {
    if (_activity != null && _login != null) {
      return _ctrlpush;
    }
    return null;
  }

  public void lockMenu(boolean lock) {
  }

  public void closeMenu(boolean animated) {
  }

  public void openMenu() {
  }

  //popAll
  public void popAllController() {
    removeWidget();
    try {
      // Exceptions here, such as a null _login, are logged and do not stop the stack from being
      // cleared.
      if (_login.getVisibility() == View.VISIBLE) {
        _login.setVisibility(View.GONE);
      }
    }
    catch(Exception e) {
      e.printStackTrace();
    }

    //倒序遍历
    while (_ctrls.size() > 0) {
      //从后往前依次移除
      int index = _ctrls.size() - 1;
      try {
        ConfigController ctrl = _ctrls.get(index);
        ctrl.viewDidDisappear();
        ControllerHelper.unregNotify(ctrl);
        ControllerHelper.unregUpdate(ctrl);
        _push.removeView(ctrl);
        ctrl.onDestroy();
      }
      catch(Exception e) {
        e.printStackTrace();
      }
      finally {
        _ctrls.remove(index);
      }
    }

  }

  /**
   * Runs on topActivity()'s UI thread. Order matters: the login layer is dealt with first, then
   * the front controller is removed from _ctrls and _push and destroyed, then the new top is
   * shown. With nothing pushed it only closes any popup.
   */
  public void popController(final boolean animated) {
    topActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        boolean needcheck = false;

        hideLoading2();

        // Nothing happens until both _activity and _login exist.
        if (_activity == null || _login == null) return;
        if (_ctrls.size() <= 1) {
          _mainAct.lockMenu(false);
        }

        //登录层显示时需要隐藏
        if (_login.getVisibility() == View.VISIBLE) {
          //未登录
          if (UtilsField.login() <= 0) {
            // While not logged in and the login layer is showing: a FormController front page lets
            // the pop go ahead and sends SendAction.login afterwards; any other page opens
            // LoginController and the pop stops.
            if (_ctrlpush == null) return ;
            String tp = _ctrlpush._title;
            if (tp.equals("FormController")) {
              needcheck = true;
            }
            else {
              //当前页面不是表格页面则跳转登陆
              ControllerHelper.showLogin("LoginController");
              return;
            }
          }

          // The hide animation is started before visibility is set to GONE.
          if (animated) {
            _login.startAnimation(getHideAnimation());
            _login.setVisibility(View.GONE);
          }
          else {

            _login.setVisibility(View.GONE);
          }
        }

        //移除最后的子元素
        if (_ctrlpush != null) _ctrlpush = null;
        // _ctrlpush is cleared before the removal so that no front controller remains if the stack
        // empties; an index of -1 means nothing is pushed and only the popup closes.
        int index = _ctrls.size() - 1;
        if (index < 0) {
          removeWidget();
          return;
        }
        // The top of the stack is only taken down when _mainAct is set.
        if (_mainAct != null) {
          final ConfigController ctrl = _ctrls.get(index);
          ctrl.getTitle();
          ctrl.viewDidDisappear();
          ControllerHelper.unregNotify(ctrl);
          ControllerHelper.unregUpdate(ctrl);

          //从根布局移除
          _push.removeView(ctrl);
          _ctrls.remove(index);
          ctrl.onDestroy();

          // With animation, setting GONE waits for the controller's animation-end callback; the
          // view was already removed from _push above.
          if (animated) {
            ctrl.setAnimationEnd(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                ctrl.setVisibility(View.GONE);
              }
            });
          }
          else {
            ctrl.setVisibility(View.GONE);
          }

          // An empty stack brings the home content back and reruns checkLogin; otherwise the new
          // top becomes _ctrlpush, is told it appeared, and the soft keyboard is hidden.
          if (_ctrls.size() == 0)   {
            _main.setVisibility(View.VISIBLE);
            viewDidAppear();

            checkLogin(false);
          }
          else {
            index = _ctrls.size() - 1;
            _ctrlpush = _ctrls.get(index);
            _ctrlpush.viewDidAppear();

            View vi = _mainAct.getWindow().peekDecorView();
            if (vi != null) {
              InputMethodManager inputManager = (InputMethodManager)_mainAct.getSystemService(Context.INPUT_METHOD_SERVICE);
              inputManager.hideSoftInputFromWindow(vi.getApplicationWindowToken(), 2);
            }
            if (needcheck) {
              SendAction.login();
            }
          }
        }
      }
    });
  }

  //推入主控制器
  public void pushController(ConfigController ctrl, boolean animated) {
    // Returns without effect unless both _push and _mainAct exist.
    if (_push == null || _mainAct == null)  {
      return;
    }
    _mainAct.closeMenu();
    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);

    String title = ctrl.getTitle();
    // Login-type controllers are not stacked: LoginController goes to the login layer without
    // animation, the other listed titles with the caller's animated flag.
    if (title.equals("LoginController")) {
      topActivity().showLogin(ctrl, false);
      return;
    }
    else if (title.equals("RegisgerController") || title.equals("UnLockController") || title.equals("DrawLock") || title.equals("TouchID") || title.equals("ResetPaswdController") || title.equals("UnLockNumberController")) {
      topActivity().showLogin(ctrl, animated);
      return;
    }
    int leftMargin = 0;
    int topMargin = 0;
    ctrl._activity = this;
    _push.addView(ctrl);
    if (_push.getVisibility() == View.GONE) {
      _push.setVisibility(View.VISIBLE);
    }
    // The slide-in always plays here; the animated argument only matters for the login-type titles
    // above.
    ctrl.startAnimation(getShowAnimation());
    ctrl.viewDidAppear();
    ctrl.setClickable(true);
    _push.setVisibility(View.VISIBLE);
    // The controller copies _push's own layout params, placed at offset 0,0, so it fills the push
    // layer.
    RelativeLayout.LayoutParams  layout = new RelativeLayout.LayoutParams(_push.getLayoutParams());
    layout.leftMargin = leftMargin;
    layout.topMargin = topMargin;
    ctrl.setLayoutParams(layout);
    if (_main_fg != null) _main_fg.setVisibility(View.VISIBLE);
    if (_main_bg != null) _main_bg.setVisibility(View.VISIBLE);
    _ctrlpush = ctrl;
    _ctrls.add(ctrl);
    // The first push hides the main view and locks its menu; popController unlocks it when one
    // controller or none is left.
    if (_ctrls.size() == 1) {
      _mainAct.viewDidDisappear();
      _mainAct.closeMenu();
      _mainAct.lockMenu(true);
    }
  }

  //推入登录控制器
  public void showLogin(ConfigController ctrl, boolean animated) {
    if (_activity ==null) return;

    //取消弹出菜单
    removeWidget();
    ctrl._activity = this;
    //前台是注册或重置密码页面时不替换
    if (_ctrlpush != null) {
      String title = _ctrlpush.getTitle();
      if (title.equals("LoginController") || title.equals("RegisgerController")
        || title.equals("UnLockController") || title.equals("DrawLock")
        || title.equals("TouchID") || title.equals("ResetPaswdController") || title.equals("UnLockNumberController")
        ) {
        if (title.equals("ResetPaswdController") || title.equals("RegisgerController")) {
          return;
        }
      }
    }
    if (_login == null) return;
    ctrl.viewDidAppear();
    _ctrlpush = ctrl;
    // The login layer holds one controller at a time, so old children are removed first.
    _login.removeAllViews();
    _login.addView(ctrl);
    _login.setVisibility(View.VISIBLE);
    if (_mainAct != null) _mainAct.lockMenu(true);
  }

  /**
   * Closes the tip with animation and reports code 0 to the waiting handler.
   */
  public View.OnClickListener tipsClick = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      hideTips(true, 0);
    }
  };

  //显示提示
  public void showTips(String t, String mg, Handler h, int delay) {
    if (_tips == null) return;

    final Handler handler = h;
    final String msg        = mg;
    final String title    = t;
    topActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // The tip is hidden, its text written into the shared tips translation node (an empty
        // title falls back to the localized info label, sdt is the current time in seconds) and
        // the field redrawn before it is shown again.
        _tips.setVisibility(View.GONE);
        TreeNode nd = UtilsApp.gsTrans().node("tips");
        nd.clear();
        nd.set("title",  title.isEmpty()?Lang.get("lang.common.keys.info"):title);
        nd.set("msg",  msg);
        nd.set("sdt",  ""+System.currentTimeMillis()/1000);
        ViewHelper.updateField(_tvid, nd);

        _tips.setVisibility(View.VISIBLE);
        _tips.startAnimation(getPopDownAnimation());

        //处理计时器
        if (_htips != null) {
          // The previous tip's handler gets message -1 before being replaced, so only the newest
          // caller waits for the timeout.
          _htips.sendEmptyMessage(-1);
        }
        _htips = handler;
        if (_r != null) {
          _h.removeCallbacks(_r);
        }
        // The timeout checks that its handler is still the current one, so a timer from a replaced
        // tip does nothing; when it fires, hideTips sends -1 to that handler and then 1 follows.
        _r    = new Runnable() {
          @Override
          public void run() {
            if (handler == _htips) {
              hideTips(true, -1);
              if (handler != null) {
                handler.sendEmptyMessage(1);
              }
            }
          }
        };
        // A delay of 0 or less leaves the tip up until hideTips is called.
        if (delay > 0) {
          _h.postDelayed(_r, delay);
        }
      }
    });
  }
  public void showTips(TreeNode t, Handler h, int delay) {
    // Title, message and delay all come from the node's fields.
    showTips(t.get("title"), t.get("msg"), h, t.getInt("delay"));
  }
  public void showTips(String m, Handler h, int delay) {
    // Uses the localized notify label as the title.
    showTips(Lang.get("lang.common.keys.notify"), m, h, delay);
  }

  /**
   * Does nothing if the tip is absent or already hidden; otherwise the current handler gets code
   * and is forgotten, so it is not notified twice.
   */
  public void hideTips(boolean animated, int code) {
    if (_tips == null || _tips.getVisibility() == View.GONE) return;

    if (_htips != null) {
      _htips.sendEmptyMessage(code);
      _htips = null;
    }
    _tips.setVisibility(View.GONE);
    if (animated == true) _tips.startAnimation(getPopUpAnimation());
  }

  //显示弹出菜单
  public void addWidget(ConfigController ctrl, boolean animated) {
    //同一个组件再次弹出时关闭
    if (_ctrlpop != null && ctrl.getTitle().equals(_ctrlpop.getTitle())) {
      // A controller whose title matches the open popup closes it instead, so addWidget works as a
      // toggle.
      if (_ctrlpop != null) {
        _ctrlpop.viewDidDisappear();
        _ctrlpop = null;
      }
      _pop.setVisibility(View.GONE);
      return;
    }
    // A different popup already open is told it disappeared before its view is replaced.
    if (_ctrlpop != null) {
      _ctrlpop.viewDidDisappear();
      _ctrlpop = null;
      _pop.setVisibility(View.GONE);
    }

    _pop.removeAllViews();
    _pop.addView(ctrl);

    ctrl.viewDidAppear();
    _pop.setVisibility(View.VISIBLE);

    // popup_alpha_out animates opening; removeWidget plays popup_alpha_in when closing.
    if (animated == true) {
      Animation animation = AnimationUtils.loadAnimation(topActivity(), R.anim.popup_alpha_out);
      _pop.startAnimation(animation);
    }

    _ctrlpop = ctrl;
  }
  public void removeWidget() {
    if (_ctrlpop != null) {
      _ctrlpop.viewDidDisappear();
      _ctrlpop.removeAllViews();
      _ctrlpop = null;
    }
    //设置为隐藏 和下面的菜单动画
    if (_pop != null) {
      // Even with no popup open, _pop is hidden and the closing animation plays.
      _pop.setVisibility(View.GONE);
      Animation animation = AnimationUtils.loadAnimation(topActivity(), R.anim.popup_alpha_in);
      _pop.startAnimation(animation);
    }
  }

  /**
   * True only while the login layer is visible, so checkLogin does nothing while a login screen is
   * up.
   */
  public boolean lockView() {
    _used.size();
    if (_activity ==null) return false;
    if (_login != null && _login.getVisibility() == View.VISIBLE) return  true;

    return false;
  }

  public  boolean  isLocked() {
    if (_login != null && _login.getVisibility() == View.VISIBLE) return  true;
    return  false;
  }


  public      void  onUpdateStatus() {
  }


  public Class getMainClass(){
    return MainActivity.class;
  }

  /**
   * login() values: negative shows LoginController, 0 asks for the touch-ID or gesture screen when
   * enabled in config, and positive is kept at 1.
   */
  public boolean checkLogin(boolean force) {
    if (lockView() == true) {
      return true;
    }
    boolean result = true ;

    boolean autologin = false;
    boolean checkExpire = true;
    // In BLE mode only the local unlock screens matter: touch-ID takes precedence over the gesture
    // lock, with neither enabled the state becomes 1, and the result is always true with no expiry
    // check.
    if (UtilsField.bleMode()) {
      if (UtilsField.login() == 0) {
        if (UtilsField.config().get("touchid").equals("1")) {
          ControllerHelper.showLogin("TouchID");
          result = true;
        }
        else  if (UtilsField.config().get("drawpwd").equals("1")) {
          ControllerHelper.showLogin("DrawLock");
          result = true;
        }
        else {
          UtilsField.setLogin(1);
        }
      }
      else {
        UtilsField.setLogin(1);
      }
      return result;
    }

    // A pending payment return counts as logged in: the flag is cleared, WXPayUtil.payRsp handles
    // the response, and the device expiry query is sent below.
    if (UtilsVar.payJump() > 0) {
      UtilsVar.setPayJump("0");
      UtilsField.setLogin(1);
      WXPayUtil.payRsp();
      autologin = true;
    }

    int login = UtilsField.login();
    // A negative state shows LoginController unless the login layer is already visible, and skips
    // the expiry check.
    if (login < 0) {
      if (_login != null && _login.getVisibility() == View.VISIBLE) {
      }
      else {
        ControllerHelper.showLogin("LoginController");
        result = true;
        checkExpire = false;
      }
    }
    else{
      // An empty uid means no account: login is shown and false returned, though the expiry check
      // still runs.
      if (UtilsField.uid().isEmpty()) {
        ControllerHelper.showLogin("LoginController");
        result = false;
      }
      else {
        if (login == 0) {

          //指纹和手势进入
          if (UtilsField.config().get("touchid").equals("1")) {
            ControllerHelper.showLogin("TouchID");
          }
          else if (UtilsField.config().get("drawpwd").equals("1")) {
            ControllerHelper.showLogin("DrawLock");
          }
          else {
            UtilsField.setLogin(1);
          }
        }
        else {
          UtilsField.setLogin(1);
        }
      }
    }

    // PayUtils.checkExpire runs on every non-BLE path except a fresh LoginController; the device
    // expiry query is only sent after a payment return.
    if (checkExpire) {
      System.currentTimeMillis();
      UtilsVar.getLong("device.expquery");
      if (autologin) {
        //过期检测
        SendAction.devExpireQry(null);
      }
      if (_resume == true) {
        _resume = false;
      }
      PayUtils.checkExpire();
    }
    return result;
  }
  public void  checkShowLogin() {
    int ltm = UtilsField.login();
    // Skips when already logged in or before the page is marked loaded; otherwise shows the
    // license dialog when the app config has application.user.license.
    if (ltm > 0 || _loaded == false) {
      return;
    }
    checkLogin(false);
    if (UtilsApp.gsAppCfg().has("application.user.license")) {
      UtilsDialog.showLience();
    }
  }


  private     void initMain() {
  }
  private boolean mLayoutComplete = false;

  public      void onGlobalLayout() {
    //没布局好前不获取高度
    if(!mLayoutComplete){
      return;
    }
    onNavigationBarStatusChanged();
  }

  //当前页面是否为有效页面
  public    boolean     _loaded = false;

  /**
   * True between onResume and onPause, and cleared by the home-key broadcast.
   */
  public boolean _forceground = false;
  /**
   * Listens for the system close-dialogs broadcast: a homekey reason marks the app as not in
   * front, and both that and recentapps record the leave time and reset the secondary login flag
   * with setLogin2(0).
   */
  private BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver() {
    String SYSTEM_REASON = "reason";
    String SYSTEM_HOME_KEY = "homekey";
    String SYSTEM_HOME_KEY_LONG = "recentapps";

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
        String reason = intent.getStringExtra(SYSTEM_REASON);
        if (TextUtils.equals(reason, SYSTEM_HOME_KEY)) {
          //home key处理点
          _forceground = false;
          _leaftime =System.currentTimeMillis();
          UtilsField.setLogin2(0);
        }
        else if (TextUtils.equals(reason, SYSTEM_HOME_KEY_LONG)) {
          //长按Home键 或者 activity切换键
          _leaftime =System.currentTimeMillis();
          UtilsField.setLogin2(0);
        }
      }
    }
  };
  /**
   * Time in milliseconds when the home or recent-apps key was last seen; 0 until then.
   */
  public long _leaftime = 0;
  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);

    _context = this;
    _activity = this;
    _savedInstanceState = state;

    //注册广播
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(mHomeKeyEventReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS), 2);
    } else {
      registerReceiver(mHomeKeyEventReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    // 监听Activity 界面开始绘制完成
    FrameLayout content = (FrameLayout) findViewById(android.R.id.content);
    // The posted runnable runs after the content view's first layout, which is when
    // mLayoutComplete becomes true.
    content.post(new Runnable() {
      @Override
      public void run() {
        mLayoutComplete = true;
        Log.e("lzhonGlobalLayout","content 布局完成");
      }
    });
    content.getViewTreeObserver().addOnGlobalLayoutListener(this);
  }

  //设备状态定时查询
  Handler _hp2 = null;
  Runnable  _hpr = null;
  /**
   * Time of the last device query, used by devQruery to throttle.
   */
  long tmdevqry = 0; //记录上次查询时间
  public int _updst = 0;
  /**
   * Stores the update number and triggers a query, subject to the same 2-second throttle.
   */
  public void  setDevQuery(int upd_no) {
    _updst = upd_no;
    devQruery();
  }

  /**
   * Needs a non-empty uid; calls within 2000 ms of the last query are dropped, e.g. one at 1500 ms
   * after a query at 0 returns without sending. When appSave() is "1" the app config is saved too.
   */
  public synchronized   void    devQruery() {
    if (!UtilsField.uid().isEmpty()) {
      long  mt = System.currentTimeMillis();
      if (mt - tmdevqry < 2000) {
        return;
      }
      tmdevqry = mt;
      SendAction.queryDevSt();

      if (UtilsVar.appSave().equals("1"))  SendAction.saveAppCfg();
    }
  }
  public void   poststCheck() {
    // Creates the repeating timer once: the first run is after 10 s, then each run reschedules
    // itself 8 s later and queries only while logged in and not in the background. Further calls
    // do nothing while _hp2 exists.
    if (_hp2 == null) {
      _hp2 = new Handler(Looper.getMainLooper());
      _hpr = new Runnable() {
        @Override
        public void run() {
          _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              _hp2.postDelayed(_hpr, 8000);
              if (UtilsField.login() > 0 && !UtilsField.background()) {
                devQruery();
              }
            }
          });
        }
      };
      _hp2.postDelayed(_hpr, 10000);
    }
  }

  public synchronized void  startDevQuery() {
    poststCheck();
  }

  //停止状态定时机
  public synchronized void  stopDevQuery() {
    // Clearing _hp2 lets the next startDevQuery build a new cycle; onPause calls this, so polling
    // stops whenever the activity leaves the front.
    if (_hp2 != null && _hpr != null) {
      _hp2.removeCallbacks(_hpr);
      _hp2 = null;
      _hpr = null;
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasWindowFocus) {
    super.onWindowFocusChanged(hasWindowFocus);
Log.e("UtilsApp.checkWnd ","onWindowFocusChanged ConfigActivity  ");
    // MyApplication.gsActive mirrors whether this window has focus.
    MyApplication.gsActive = hasWindowFocus;
  }

  @Override
  protected void onResume() {
    super.onResume();
    _forceground = true;

    // Only the top controller of the shared stack receives the appear and disappear callbacks.
    if (_ctrls.size() > 0) _ctrls.get(_ctrls.size() - 1).viewDidAppear();
  }
  @Override
  protected void onPause() {
    super.onPause();
    _forceground = false;

    stopDevQuery();

    if (_ctrls.size() > 0) _ctrls.get(_ctrls.size() - 1).viewDidDisappear();
  }
  @Override
  public void  onDestroy() {
    super.onDestroy();
    // unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
    // that case is ignored.
    try {
      this.unregisterReceiver(mHomeKeyEventReceiver);
    }
    catch (IllegalArgumentException ex) {
    }

    UtilsDialog.hideWaiting();

    if (_mapctrl != null) {
      _mapctrl.onDestroy();
    }
  }
  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }
  @Override
  protected void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    Log.i("lzhrestore","onSaveInstanceState");
    // Only the width, app height, tab-form height and the _twidth/_theight pair are saved;
    // _screen_height and _nav_height keep whatever the static fields hold.
    MyApplication.getInstance().onSaveInstanceState(state);

    state.putInt("_iw",  _width);
    state.putInt("_tabform_height2",  _tabform_height2);
    state.putInt("_app_height",  _app_height);
    state.putInt("_twidth",  _twidth);
    state.putInt("_theight", _theight);
  }
  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
    Log.i("lzhrestore","onRestoreInstanceState");
    MyApplication.getInstance().onRestoreInstanceState(state);

    // The width is stored under the key _iw.
    _width        = state.getInt("_iw");

    _tabform_height2  = state.getInt("_tabform_height2");
    _app_height     = state.getInt("_app_height");
    _twidth         = state.getInt("_twidth");
    _theight        = state.getInt("_theight");
  }
/**
 * 内存紧张时结束页面
 */
@Override
public void onTrimMemory(int level) {
  super.onTrimMemory(level);
  // Only these two levels finish the activity; other levels do nothing beyond the superclass.
  switch (level) {
    case TRIM_MEMORY_MODERATE:
    case TRIM_MEMORY_COMPLETE:
      finish();
      break;
  }
}
  /**
   * Registers the view that should get the next scan result; invCallView hands the value over once
   * and clears the reference, so a later result is dropped.
   */
  public   void setCallView(IViewCreator v) {
    _callView = v;
  }
  public   void invCallView(String val) {
    if (_callView != null) {
      _callView.setField(val);
      _callView = null;
    }
  }

  //文件选择
  public static final int FILE_CHOOSER_RESULT_CODE = 4609;
  public static final int RESULT_FILE = 256;
  public static final int RESULT_LOAC = 705;
  public static final int RESULT_OTHER = 272;
  public static final int REQUEST_CODE_GPS = 769;
  /**
   * Callback for the RESULT_FILE request; receives the chosen Uri.
   */
  public FileSelectUtils.Call _fileCall =null;
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Log.e("lzhonActivityResult","@Override");
    Uri uri;
    // Every case returns except REQUEST_CAPTURE, which breaks and reaches the crop launch after
    // the switch.
    switch (requestCode) {
      case 0: // the scanner (CaptureActivity) hands its code to the view that asked for it
        if (resultCode == RESULT_OK && data != null) invCallView(data.getStringExtra(DECODED_CONTENT_KEY));
        return;
      // File chooser results are passed to each of the two web controllers that is set.
      case FILE_CHOOSER_RESULT_CODE:
        if (_webctrl != null) {
          _webctrl.onActivityResultAboveL(requestCode, resultCode, data);
        }
        if (_abswebview != null) {
          _abswebview.onActivityResultAboveL(requestCode, resultCode, data);
        }
        return;
      case RESULT_FILE:
        // A cancelled pick, any result other than RESULT_OK, reports nothing to _fileCall.
        if(resultCode == RESULT_OK){
          uri = data.getData();
          if (uri != null){
            if (_fileCall != null) {
              _fileCall.onFileSelect(uri);
            }
          }
          else {
            _fileCall.onFileSelect(null);
          }
        }
        return;
      case REQUEST_CAPTURE:
        break;
      // A picked gallery image goes to ClipImageActivity in type 1, whose result comes back as
      // REQUEST_CROP_PHOTO.
      case REQUEST_PICK:
        if (resultCode == RESULT_OK) {
          gotoClipActivity(data.getData(), 1, REQUEST_CROP_PHOTO);
        }
        return;
      // The cropped image's Uri is turned into a file path and uploaded through SendAvatar.
      case REQUEST_CROP_PHOTO:
        if (resultCode == RESULT_OK) {
          uri = data.getData();
          if (uri == null) {
            return;
          }
          final String cropImagePath = FileUtil.getRealFilePathFromUri(getApplicationContext(), uri);
          SendAvatar(cropImagePath);
        }
        return;
      // The picked image is saved as clip.name plus .png in the app files directory and recorded
      // with setLocalImg; sendUpdate also runs after the try, so views refresh whether or not
      // saving worked.
      case REQUEST_IMG_PICK: {
        if (resultCode == RESULT_OK) {
          String name =UtilsApp.gsSwap().get("clip.name");
          try {
            Bitmap bitmap     = getBitmapFromUri(data.getData());

            if (bitmap != null) {
              //获取保存路径
              Uri fileUri = Uri.fromFile(new File(getFilesDir(), "/" + name + ".png"));
              try (OutputStream os = getContentResolver().openOutputStream(fileUri)) {
                if (os != null) {
                  bitmap.compress(Bitmap.CompressFormat.PNG, 80, os);
                  MainActivity.setLocalImg(name);
                  ControllerHelper.sendUpdate(0, null);
                }
              }
            }
          }
          catch(InterruptedException | ExecutionException e) {
            e.printStackTrace();
          }
          catch (Exception e) {
            Log.e("TAG", "图片保存失败: " + e.getMessage());
          }
          ControllerHelper.sendUpdate(0, null);
        }
      }
      return;
      case REQUEST_IMG_CAPTURE: {
        if (resultCode == RESULT_OK) {
          String name =UtilsApp.gsSwap().get("clip.name");
          // A name with _bg after its first character is saved straight from _avatarPath, e.g.
          // home_bg (index 4); a name such as _bg (index 0) or one without it goes to cropping.
          if (name.indexOf("_bg") > 0) {
            Bitmap bitmap     = null;
            try {
              String p = FileUtil.getRealFilePathFromUri(this, Uri.fromFile(_avatarPath));
              InputStream ins   = new FileInputStream(p);
              bitmap =  BitmapFactory.decodeStream(ins);
              ins.close();
            }
            catch (IOException e) {
              Log.e("lzhAssetsUtil", name);
            }

            if (bitmap != null) {
              try {
                //获取保存路径
                Uri fileUri = Uri.fromFile(new File(getFilesDir(), "/" + name + ".png"));
                try (OutputStream os = getContentResolver().openOutputStream(fileUri)) {
                  if (os != null) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, os);
                    MainActivity.setLocalImg(name);
                  }
                }
              }
              catch (IOException e) {
                Log.e("lzhAssetsUtil", name);
              }
            }
          }
          else gotoClipActivity(Uri.fromFile(_avatarPath), 1, REQUEST_CROP_PHOTO);
        }
      }
      return;
      case REQUEST_CROP_USR_PHOTO: {
        // Records the time for the clip name so getLocalImg reports it; the result code is not
        // checked.
        String s =UtilsApp.gsSwap().get("clip.name");
        setLocalImg(s);
      }
      return;
      default:
        return;
    }
    // Reached only from REQUEST_CAPTURE: the camera file at _avatarPath goes to cropping.
    if (resultCode == RESULT_OK) {
      gotoClipActivity(Uri.fromFile(_avatarPath), 1, REQUEST_CROP_PHOTO);
    }
  }

  /**
   * 文件拷贝
   */
  private static void copyFile(File source, OutputStream os) throws IOException {
    // Copies in 1 KB chunks until read returns no more bytes; only the input is closed, os stays
    // open for the caller.
    try (InputStream is = new FileInputStream(source)) {
      byte[] buffer = new byte[1024];
      int length;

      while ((length = is.read(buffer)) > 0) {
        os.write(buffer, 0, length);
      }
    }
  }

  /**
   * Returns null when the resolver gives no stream; the stream is closed by try-with-resources
   * either way.
   */
  private Bitmap getBitmapFromUri(Uri uri) throws Exception {
    try (InputStream inputS     = getContentResolver().openInputStream(uri)) {
      if (inputS == null) return null;

      return BitmapFactory.decodeStream(inputS);
    }
  }

  //选择相册拍照的图片Uri
  public static File _avatarPath = null;

  public static final int REQUEST_CAPTURE = 200;
  public static final int REQUEST_PICK = 201;
  public static final int REQUEST_CROP_PHOTO = 202;
  public static final int REQUEST_IMG_CAPTURE = 300;
  public static final int REQUEST_IMG_PICK = 301;
  public static final int REQUEST_CROP_USR_PHOTO = 302;

  public  static  final int READ_EXTERNAL_STORAGE_REQUEST_CODE = 203;
  public  static  final  int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 204;
  /**
   * Reads the whole file into memory, Base64-encodes it into the swap key context, then runs
   * actions.file.205201 through CmdHelper; any error is logged and nothing is sent.
   */
  public  void  SendAvatar(String path) {
    try {
      File f = new File(path);
      //发送文件
      FileInputStream in = new FileInputStream(f);
      byte[] b   = new byte [(int)f.length()];
      in.read(b);
      in.close();
      String avatar = Base64Encoder.encode(b);
      UtilsApp.gsSwap().set("context", avatar);
      CmdHelper.callAction("actions.file.205201", -1, "");
      viewDidAppear();
    } catch (IOException e) {
      e.printStackTrace();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * A null uri starts nothing; type travels as the type extra and resultid becomes the request
   * code seen in onActivityResult.
   */
  public void gotoClipActivity(Uri uri, int type, int resultid) {
    if (uri == null) {
      return;
    }
    Intent intent = new Intent();
    intent.setClass(this, ClipImageActivity.class);
    intent.putExtra("type", type);
    intent.setData(uri);
    startActivityForResult(intent, resultid);
  }

  // 蓝牙设备
  protected BluetoothAdapter bluetoothAdapter;
  private static final int REQUEST_ENABLE_BT = 1;  //蓝牙权限请求号
  private static final int PERMISSION_REQUEST_CODE = 2;

  /**
   * From API 31 both BLUETOOTH_CONNECT and BLUETOOTH_SCAN must be granted before turnOnBluetooth;
   * otherwise they are requested and onRequestPermissionsResult continues the flow.
   */
  public void checkBlePermissions() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED &&
        ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
        // 权限已经授予
        // 执行你的蓝牙操作
        turnOnBluetooth();
      }
      else  {
        // 请求权限
        ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN},
          PERMISSION_REQUEST_CODE);
      }
    } else {
      // 针对API level低于31的版本 没有Bluetooth权限仍然需要
      // 执行你的蓝牙操作
      turnOnBluetooth();
    }
  }
  /**
   * Needs bluetoothAdapter to be assigned first; when the adapter is off it asks the system to
   * enable it, but only if BLUETOOTH_CONNECT is granted.
   */
  private void turnOnBluetooth() {
    if (!bluetoothAdapter.isEnabled()) {
      Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
      if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
        return;
      }
      startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }
  }
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == PERMISSION_REQUEST_CODE) {
      boolean permissionGranted = true;
      // Any single denial counts as refusal; an empty result array leaves permissionGranted true.
      for (int result : grantResults) {
        if (result != PackageManager.PERMISSION_GRANTED) {
          permissionGranted = false;
          break;
        }
      }
      if (permissionGranted) {
        turnOnBluetooth();
      } else {
        Toast.makeText(this, "蓝牙权限被拒绝，无法打开蓝牙", Toast.LENGTH_SHORT).show();
      }
    }
  }
}
