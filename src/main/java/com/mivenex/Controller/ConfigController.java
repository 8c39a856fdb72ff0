/*
 * A configurable screen, built as a RelativeLayout and driven by TreeNode configuration. setConfig
 * resolves the screen config into _vcfg and loads its template tree into _widget. findView then
 * builds the title bar, the content layout and the background image. loadView sizes these views,
 * creates the content through ViewHelper, and stores the resulting view id in _vid, which later
 * calls use as their key. The calls must run in that order, because findView reads _vcfg and
 * loadView reads the _titleView and _layout that findView creates. viewDidAppear and
 * viewDidDisappear start and stop a timer on the main looper that repeats device queries, and they
 * publish or clear this screen's exchange path as "cur_trans".
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.ActionModuleTips;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.SendAction;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TitleBarView;
import com.mivenex.View.TitleBarWidget;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.export.UtilsVar;
import com.mivenex.jbs.R;

/**
 * Comparable is used raw, and compareTo orders controllers by _title alone, so two controllers
 * with the same title compare as equal.
 */
public class ConfigController extends RelativeLayout implements Comparable{

    protected Context _context;
    protected String _skin = "";
    /**
     * Shared by every instance and set through setSkin; each constructor copies it into _skin, so
     * a change only reaches controllers constructed afterwards.
     */
    protected static String _loadskin = "";
    protected String _lang = "";          //上次加载语言
    protected String _skincolor = "";     //上次皮肤色
    protected String _title = "";
    protected String _cfgPath = "";       //配置名
    /**
     * When this node has a "widget" key, _vcfg becomes that node of the loaded template tree;
     * otherwise _vcfg is this same node.
     */
    protected TreeNode _cfg = null;       //配置视图内容
    protected TreeNode _vcfg = null;       //配置视图功能 title fields
    /**
     * Filled by UtilsApp.loadFileWidget; setConfig(String) replaces it with the whole app config
     * when that load fails, and the title bar shares this same tree.
     */
    protected TreeNode _widget = new TreeNode();       //功能模板
    protected String _dtype = "";
    protected String _drole = "";
    protected String _ssk = "";
    /**
     * Stays -1 until loadView stores the id returned by ViewHelper.create; language changes,
     * triggers, web-view lookup and widget registration are all keyed by it.
     */
    public int _vid = -1;
    protected int _slot = -1;
    public int _loaded = 0;

    protected long _loadsdt = 0;        //加载时间 文本
    protected long _updsdt = 0;         //加载时间 列表
    protected long _updtime = 0;       //刷新时间
    /**
     * Swap-tree path handed to the layout and to ViewHelper.setTrans, published as "cur_trans"
     * while the screen is visible, and set from "clear_trans" in setConfig.
     */
    public String _trans = "";          //数据交换path

    protected ImageView _bgimg = null;
    protected RelativeLayout _root;

    public ConfigActivity _activity=null;
    protected TitleBarView _titleView=null;
    protected MyRelativeLayout _layout=null;
    protected MyApplication _app;

    protected int _ori_vid = 0;  // 上一页ID

    protected Rect _lrect = new Rect();
    TreeNode _parms = new TreeNode();         //传递参数

    /**
     * Time in milliseconds of the last successful local background load; setBackground skips
     * reloading while this is newer than the value MainActivity.getLocalImg returns for the file.
     */
    long _local  = 0;

    /**
     * Makes moduleTips run ActionModuleTips at most once per instance.
     */
    private boolean showtips = false;
    /**
     * Chooses the request devQruery sends: 1 state, 2 map, 3 light, 4 install info; any other
     * value sends none of them, and 0 also keeps viewDidAppear from starting the timer.
     */
    public int _updst = 0;      //自动强制查询

    /**
     * Both are non-null only while polling is active; stopDevQuery nulls them so that the next
     * postCheck builds a fresh pair.
     */
    Handler qryHandler = null;
    Runnable qryRunnable = null;
    long _tinst = 0;             // 当前场景安装查询时间

    GestureDetector mDetector;
    RelativeLayout touchLayout;

    /**
     * 构造函数
     */
    public ConfigController(Context context) {
        super(context);
        _context = context;
        _skin = _loadskin;
    }
    public ConfigController(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;
        _skin = _loadskin;
    }
    public ConfigController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        _context = context;
        _skin = _loadskin;
    }

    /**
     * 功　　能：动画结束调用事件
     */
    public void setAnimationEnd(View.OnClickListener listener) {
        _anilistener = listener;
    }

    protected View.OnClickListener _anilistener ;
    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        if(_anilistener != null) {
            _anilistener.onClick(null);
            _anilistener = null;
        }
    }

    /**
     * 功　　能：多参数传递 包括跨场景传递
     * @param node 参数节点，取其 fields
     */
    public void setParams(TreeNode node) {
        // Only the "fields" child of node is copied; getParms and getParmsInt then read from that
        // copy by path.
        _parms.copy(node.node("fields"));
    }
    public String getParms(String path) {
        return _parms.get(path);
    }
    public int getParmsInt(String path) {
        return _parms.getInt(path);
    }
    public TreeNode parms() {
        return _parms;
    }

    /** 功    能：根据背景皮肤色的变化 刷新背景方式
     * 返 回 值：皮肤色改变时返回 true
     */
    public boolean checkSkinColor() {
        String scol = DataHelper.getcfg("config.setting.skincolor");
        if (!_skincolor.equals(scol)) {
            _skincolor = scol;
            ImageLoader.setSkinColor(scol);          // 加载皮肤变色记录
            return true;
        }
        return false;
    }

    /**
     * 功　　能：根据语言的变化 刷新显示
     */
    public boolean checkSkin() {return false;}
    /**
     * The first call only records the current language. Later calls push the swap tree's "lang"
     * node to the views of _vid when the language has changed. The result is false on every path.
     */
    public boolean checkLang() {

        if (_lang.isEmpty())
            _lang = Distribute.getLanguage();
        if (!_lang.equals(Distribute.getLanguage())) {
            _lang = Distribute.getLanguage();
            ViewHelper.changeLang(_vid, UtilsApp.gsSwap().node("lang"));
        }
        return false;
    }

    /**
     * 功　　能：取视图ID
     */
    public int getVid() {
        return _vid;
    }

    /**
     * 功　　能：初始化视图内容 不加载数据
     */
    protected void findView() {

        int tHeight = (int)getResources().getDimension(R.dimen.fragment_title_head);
        removeAllViews();
        _root = this;
        _bgimg = new ImageView(getContext());
        if(_vcfg.get("titlebar.bglink").isEmpty()) {
            if(!_vcfg.get("titlebar.widget").isEmpty()) {
                _titleView = new TitleBarWidget(getContext(), _vcfg);
            }
            else {
                _titleView = new TitleBarView(getContext());
                _titleView._iw = MainActivity._width;
                _titleView._it = 0;
                _titleView._il = 0;
                int theight = tHeight;
                // A negative height leaves no title area, and an empty value keeps the dimen
                // default. Any other value is converted from dip, and results of 20 px or less
                // fall back to the default, e.g. 5 dip at density 2 gives 10 px, so the default is
                // used.
                if(_vcfg.getInt("titlebar.height") < 0) {
                    theight = 0;
                }
                else if (!_vcfg.get("titlebar.height").isEmpty()) {
                    theight = DensityUtil.dip2px(getContext(), _vcfg.getInt("titlebar.height"));
                    if (theight <= 20) {//过小取默认值
                        theight = tHeight;
                    }
                }
                // In full-screen mode the total title height also includes ConfigActivity._sttop,
                // so content placed below _title_height clears both.
                if (ScreenUtil.showFullScreen()) {
                    _titleView._it = 0;
                    _titleView._ih = theight;
                    _titleView._title_height = ConfigActivity._sttop + _titleView._ih ;
                } else {
                    _titleView._it = 0;
                    _titleView._ih = theight;
                    _titleView._title_height = _titleView._it + _titleView._ih ;
                }
            }
        }
        else {
            _title_cfg = UtilsApp.gsAppCfg().node(_vcfg.get("titlebar.bglink"));
            if(_title_cfg.get("widget").isEmpty()) {
                _titleView = new TitleBarView(getContext());
                int theight = tHeight;
                if(_vcfg.getInt("titlebar.height") < 0) {
                    theight = 0;
                }
                else if (!_vcfg.get("titlebar.height").isEmpty()) {
                    theight = DensityUtil.dip2px(getContext(), _vcfg.getInt("titlebar.height"));
                    if (theight <= 20) {//过小取默认值
                        theight = tHeight;
                    }
                }
                if (ScreenUtil.showFullScreen()) {
                    _titleView._it = 0;
                    _titleView._ih = theight;
                    _titleView._title_height = ConfigActivity._sttop + _titleView._ih ;
                } else {
                    _titleView._it = 0;
                    _titleView._ih = theight;
                    _titleView._title_height = _titleView._it + _titleView._ih ;
                }
            }
            else {
                _titleView = new TitleBarWidget(getContext(), _title_cfg);
            }
        }

        _layout = new MyRelativeLayout(getContext());
        addView(_layout);
        String hide =  _vcfg.get("titlebar.hide");
        // Only the exact value "1" hides the bar; the bar is still created and configured, it just
        // is not added as a child.
        if(!hide.equals("1")) {
            addView(_titleView);
        }
        _titleView._widget = _widget;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = 0;    //基于父容器的左边
        params.topMargin = 0;    //基于父容器的头部
        params.width = ConfigActivity._width;    //设置父容器
        params.height = ConfigActivity._screen_height;    //设置父容器
        setLayoutParams(params);
        _layout.setLayoutParams(params);

        // Inserting at index 0 puts the background image behind _layout and the title bar in
        // drawing order.
        addView(_bgimg, 0, params);
    }

    TreeNode _title_cfg = null;

    protected RelativeLayout.LayoutParams playout ;

    /**
     * 功　　能：按导航栏高度重新调整视图尺寸
     */
    protected void onResizeView(int s) {

        int w = ConfigActivity._width;                  //屏幕宽度
        int h = _titleView._title_height ;        //标题栏高度尺寸
        if(_vcfg == null)
            return;
        if(s==0)
            s = MainActivity._nav_height;
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params1.leftMargin = 0;    //基于父容器的左边
        params1.topMargin = 0;    //基于父容器的头部
        params1.width = ConfigActivity._width;    //设置父容器
        params1.height = ConfigActivity.screenheight() ;    //设置父容器
        setLayoutParams(params1);

        playout = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // "fullstate" starts the content at the very top and "full" starts it below _sttop;
        // otherwise it starts under the title bar. For example, a 2000 px screen with h 150 and s
        // 100 gives top 150 and height 1750.
        if (_vcfg.get("fullstate").equals("1")) {
            playout.leftMargin = 0;    //基于父容器的左边
            playout.width = ConfigActivity._width ;
            playout.topMargin = 0;    //基于父容器的头部
            playout.height =  ConfigActivity._screen_height - s ;    //设置父容器
            Log.i("dvxreinitSize lw vfullst", " width="+playout.width+"  height="+playout.height + " s"+s+_cfgPath);
        }
        else if (_vcfg.get("full").equals("1")) {
            playout.leftMargin = 0;    //基于父容器的左边
            playout.width = ConfigActivity._width ;
            playout.topMargin = ConfigActivity._sttop;    //基于父容器的头部
            playout.height =  ConfigActivity._screen_height - ConfigActivity._sttop - s ;    //设置父容器
            Log.i("dvxreinitSize lw vfull", " width="+playout.width+"  height="+playout.height + " s"+s+_cfgPath);
        }
        else {
            playout.leftMargin = 0;    //基于父容器的左边
            playout.topMargin = h;    //基于父容器的头部
            playout.width = ConfigActivity._width ;
            playout.height =  ConfigActivity._screen_height - h - s ;    //设置父容器
            Log.i("dvxreinitSize lw view", " width="+playout.width+"  height="+playout.height + " s"+s+_cfgPath);
        }

        // _layout._ih subtracts the nav height from the computed height again, and the params
        // applied below are then overwritten with the full screen height, so only _ih carries the
        // reduced content height.
        _layout._ih = playout.height - MainActivity._nav_height ;
        _layout._iw = w;
        _layout._vw = _vcfg.getInt("width");
        _layout._vh = _vcfg.getInt("height");
        _layout._title_height = h;
        _layout._trans = _trans;

        playout.height = MainActivity.screenheight();
        _layout.setLayoutParams(playout);
    }

    /**
     * 功　　能：加载标题栏与主视图内容
     */
    protected int loadView(int s) {
        int w = ConfigActivity._width;                  //屏幕宽度
        int h = _titleView._title_height ;        //标题栏高度尺寸
        Rect simg = new Rect();
        if(_vcfg == null)
            return -1;
        if(s==0)
            s = MainActivity._nav_height;

        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params1.leftMargin = 0;    //基于父容器的左边
        params1.topMargin = 0;    //基于父容器的头部
        params1.width = ConfigActivity._width;    //设置父容器
        params1.height = ConfigActivity.screenheight() ;    //设置父容器

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = 0;    //基于父容器的左边
        params.topMargin = 0;    //基于父容器的头部
        params.width = ConfigActivity._width;    //设置父容器
        params.height = _titleView._title_height;    //设置父容器
        _titleView.setLayoutParams(params);

        playout = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        if (_vcfg.get("fullstate").equals("1")) {
            playout.leftMargin = 0;    //基于父容器的左边
            playout.width = ConfigActivity._width ;
            playout.topMargin = 0;    //基于父容器的头部
            playout.height =  ConfigActivity._screen_height - s ;    //设置父容器
            Log.i("dvxreinitSize lw vfullst", " width="+playout.width+"  height="+playout.height + " s"+s+_cfgPath);
        }
        else if (_vcfg.get("full").equals("1")) {
            playout.leftMargin = 0;    //基于父容器的左边
            playout.width = ConfigActivity._width ;
            playout.topMargin = ConfigActivity._sttop;    //基于父容器的头部
            playout.height =  ConfigActivity._screen_height - ConfigActivity._sttop - s ;    //设置父容器
            Log.i("dvxreinitSize lw vfull", " width="+playout.width+"  height="+playout.height + " s"+s+_cfgPath);
        }
        else {
            playout.leftMargin = 0;    //基于父容器的左边
            playout.topMargin = h;    //基于父容器的头部
            playout.width = ConfigActivity._width ;
            playout.height =  ConfigActivity._screen_height - h - s ;    //设置父容器
            Log.i("dvxreinitSize lw view", " width="+playout.width+"  height="+playout.height + " s"+s+_cfgPath);
        }

        simg.left = 0;
        simg.top = 0;
        simg.right = ConfigActivity._width;
        simg.bottom = _titleView._ih;

        _titleView.initView(simg);
        _layout._ih = playout.height  - MainActivity._nav_height ;
        _layout._iw = w;
        _layout._vw = _vcfg.getInt("width");
        _layout._vh = _vcfg.getInt("height");
        _layout._title_height = params.height;
        _layout._trans = _trans;
        // _lrect starts as the content size and is passed to ViewHelper.create; its height after
        // creation decides which layout params are applied below.
        _lrect.set(0, 0, _layout._iw, _layout._ih);

        _layout._ctrl = this;
        _layout._lname = "rootv";                    //标志主视图
        Log.i("dvxreinitSize set view", "" + s + " ah:" + ConfigActivity._app_height + " "+ConfigActivity._sttop+" width=" + _lrect.right+ "  height=" + _lrect.bottom+ " s"+s+_cfgPath);
        // The id returned here must be set on the title view before setConfig, because the title
        // bar and setTrans work against this id.
        _vid = ViewHelper.create(_widget, _vcfg, _layout, _lrect);
        _titleView._vid = _vid;

        _titleView.setConfig(this, _vcfg);
        ViewHelper.setTrans(_vid, _trans);

        // If the rect is no taller than the computed content area, the layout gets the full screen
        // height. Otherwise its height is the rect height plus half the screen width, e.g. a 2400
        // px rect on a 1080 px screen gives 2940.
        if(_lrect.height() <= playout.height) {
            playout.height = ConfigActivity._screen_height;
            _layout.setLayoutParams(playout);
        } else {        // 包括底下一段
            params1 = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params1.leftMargin = playout.leftMargin;
            params1.topMargin = playout.topMargin;
            params1.width = ConfigActivity._width;
            params1.height = _lrect.height()+params1.width/2;
            _layout.setLayoutParams(params1);
        }
        return 0;
    }

    WebView _iwebview ;
    /**
     * Must follow loadView, because the web view is looked up through _vid. A configured
     * titlebar.left.action leaves the left button to the config and skips the handler below.
     */
    protected void initFormTitleView() {
        IViewCreator vtr = ViewHelper.getCreator(_vid, "webview");
        if ( vtr != null ) {
            _iwebview = (WebView) vtr.getView();
        }
        if(_vcfg.has("titlebar.left.action")) {
            return;
        }
        _titleView.setBtnLeftOnclickListener(new OnClickListener() {  //返回按钮
            @Override
            public void onClick(View v) {
                // Back goes through web history first, then closes this screen when it is the top
                // activity's overlay, then tries popController, and only then pops the screen.
                if (_iwebview != null && _iwebview.canGoBack()) {
                    _iwebview.goBack();
                }
                else if (ConfigActivity.topActivity()._ctrlpop == ConfigController.this) {
                    ConfigActivity.topActivity().removeWidget(); // an overlay's Back closes the overlay
                }
                else {
                    if (!popController()) {
                        String title = getTitle();
                        // For these login and lock screens, this controller is popped directly by
                        // reference; any other title uses the generic pop.
                        if(title.equals("LoginController") || title.equals("RegisgerController") || title.equals("ResetPaswdController")
                                || title.equals("DrawLock") || title.equals("NumberLock")
                                || title.equals("UnLockController") || title.equals("UnLockNumberController") ) {
                            ControllerHelper.popControler(ConfigController.this, true);
                        }
                        else {
                            ControllerHelper.popControler(true);
                            return;
                        }
                    }
                }
            }
        });
    }

    /**
     * Order of precedence: a local file from "local_background", then this config's background
     * image or colour, then the app's "widget.root.<skin>" node. A local file that fails to load
     * falls through to the others.
     */
    protected void setBackground(String skin) {

        if (_vcfg !=null) {
            String app_loc = _vcfg.get("local_background");
            if(!app_loc.isEmpty()) {
                Log.e("saveimgf", "tab chk"+app_loc);
                long tmod = MainActivity.getLocalImg(app_loc);
                if(_local > tmod) {
                    return;
                }
                Log.e("saveimgf", "tab load");
                Drawable bm = ImageLoader.getLocalFile(app_loc);
                if(bm != null && _bgimg != null) {
                    Log.e("saveimgf", "tab set");
                    _bgimg.setImageDrawable(bm);
                    _local = System.currentTimeMillis();
                    return;
                }
            }
            // Everything below needs the image view; the local-file branch above already checks
            // for it on its own.
            if (_bgimg == null) return;

            _bgimg.setScaleType(ImageView.ScaleType.CENTER_CROP);
            if(_vcfg.has("background") ) {
                String fpath = _vcfg.get("background.image");
                if (fpath != null && !fpath.isEmpty()) {
                    // Clearing the root's resource keeps an earlier background from showing around
                    // the cropped image.
                    _root.setBackgroundResource(0);
                    _bgimg.setImageDrawable(ImageLoader.getDrawable(ConfigActivity.topActivity(), fpath, false)) ;
                    return;
                } else {
                    String sbcolor = _vcfg.get("background.color");
                    if (!sbcolor.isEmpty()) {
                        _bgimg.setBackgroundColor(DensityUtil.getArgb(sbcolor));
                        return;
                    }
                }
            }
            else if (UtilsApp.gsAppCfg().has("widget.root."+skin)) {
                TreeNode tagsets = UtilsApp.gsAppCfg().node("widget.root."+skin);
                String fpath = tagsets.get("background.image");
                if (fpath != null && !fpath.isEmpty()) {
                    _root.setBackgroundResource(0);
                    _bgimg.setImageDrawable(ImageLoader.getDrawable(ConfigActivity.topActivity(), fpath, false)) ;
                    return;
                } else {
                    String sbcolor = tagsets.get("background.color");
                    if (!sbcolor.isEmpty()) {
                        _bgimg.setBackgroundColor(DensityUtil.getArgb(sbcolor));
                    }
                }
            }
        }
    }
    /**
     * Same precedence as the instance method, without the local-file step, and it sets the
     * background of the given view instead of an ImageView's image.
     */
    static public void setBackground(TreeNode node, View iview, String skin) {

        if (node !=null) {
            if(node.has("background") ) {
                String fpath = node.get("background.image");
                if (fpath != null && !fpath.isEmpty()) {
                    iview.setBackgroundResource(0);
                    iview.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), fpath, false)) ;
                    return;
                } else {
                    String sbcolor = node.get("background.color");
                    if (!sbcolor.isEmpty()) {
                        iview.setBackgroundColor(DensityUtil.getArgb(sbcolor));
                        return;
                    }
                }
            }
            else if (UtilsApp.gsAppCfg().has("widget.root."+skin)) {
                TreeNode tagsets = UtilsApp.gsAppCfg().node("widget.root."+skin);
                String fpath = tagsets.get("background.image");
                if (fpath != null && !fpath.isEmpty()) {
                    iview.setBackgroundResource(0);
                    iview.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), fpath, false)) ;
                    return;
                } else {
                    String sbcolor = tagsets.get("background.color");
                    if (!sbcolor.isEmpty()) {
                        iview.setBackgroundColor(DensityUtil.getArgb(sbcolor));
                    }
                }
            }
        }
    }

    public void init() {
    }
    public boolean keyBackClicked() {return true;}
    /**
     * id is not used; the action goes to every trigger of this view id with sub-id 0.
     */
    public void onTrigger(int id, TreeNode action) {
        ViewHelper.sendTrigger(_vid, 0, action);
    }
    public void onNotify(TreeNode node , TreeNode pushkey){};

    public void setOriVid(int ori_vid) {
        _ori_vid = ori_vid;
    }

    public static void setSkin(String skin) {
        _loadskin = skin;
    }
    public String getTitle(){ return _title; }

    public void setTitle(String title) {
        _title=title;
    }

    public void setTrans(String trans) {
        _trans = trans;
    }

    public String getTrans() {return _trans;}

    /**
     * A path with no dot is rejected after _cfgPath is recorded. Otherwise the template file for
     * the path is loaded, or the whole app config is used when that fails, and the node at path
     * becomes the screen config.
     */
    public boolean setConfig(String path) {

        _cfgPath = path;
        if (!path.contains("."))
            return false;
        if(!UtilsApp.loadFileWidget(_widget,path)) {
            _widget = UtilsApp.gsAppCfg();
        }
        return setConfig(_cfg=_widget.node(path));

    }
    /**
     * Returns false only when a "widget" indirection names a template that fails to load, in which
     * case _vcfg keeps its earlier value.
     */
    public boolean setConfig(TreeNode node) {

        _cfg = node;
        if(!_cfg.get("widget").isEmpty()) {
            _cfgPath = _cfg.get("widget");
            if(!UtilsApp.loadFileWidget(_widget,_cfgPath)) {
                return false;
            }
            _vcfg = _widget.node(_cfgPath);       // use cfgpath
        }
        else {
            _vcfg = _cfg;
        }
        // A "clear_trans" value becomes this screen's exchange path, and that swap node is
        // emptied, so the screen starts with no exchange data left over.
        if(!_vcfg.get("clear_trans").isEmpty()) {
            _trans = _vcfg.get("clear_trans");
            UtilsApp.gsSwap().node(_trans).clear();
        }
        return true;
    }

    public void viewDidLoad(){}
    public void viewDidUnload(){}

    public void onResume() {
        UtilsField.checkDefaultTid(); // 全局切换共同tid
    }

    public void onSaveInstanceState(Bundle outState){ }
    public void onCreate(Bundle savedInstanceState){}
    public void onPause() {}
    /**
     * Starts polling and sends one query at once when a mode is set, then refreshes skin and
     * language, makes this screen's exchange path current, registers its template with
     * ControllerHelper, and shows module tips at most once.
     */
    public void viewDidAppear(){
        if(_updst != 0) {
            startDevQuery();
            devQruery();
        }
        checkSkin();
        checkLang();
        UtilsField.checkDefaultTid();               //切换账号
        if(!_trans.isEmpty()) {
            UtilsApp.gsTrans().set("cur_trans", _trans);
        }
        ControllerHelper.setWidget(_vid, _widget);
        moduleTips();
    }
    /**
     * Any controller with a non-empty path blanks "cur_trans", whichever screen set it.
     */
    public void viewDidDisappear(){
        stopDevQuery();
        if(!_trans.isEmpty()) {
            UtilsApp.gsTrans().set("cur_trans", "");
        }
    }
    public View findViewByid(int vid) {return null;}

    public void moduleTips() {
        if (_vcfg != null && !showtips &&
                _vcfg.get("mod_tips").equals("1")) {
            showtips = true;
            new ActionModuleTips().execute(_widget, _vcfg, UtilsApp.gsTrans(), 0, _vid);
        }
    }

    public void onDestroy() {
    }

    /**
     * Records the clicked row in the outer _delrow before running the node's action, so code that
     * handles the action can tell which row it came from.
     */
    class ListDeleteOnClickListener implements OnClickListener {

        protected int _vid;
        protected TreeNode _node;
        protected String _trans;
        public int _idx ;

        ListDeleteOnClickListener(int vid, int idx, TreeNode node, String trans) {
            _idx = idx;
            _vid = vid;
            _node = node;
            _trans = trans;
        }

        @Override
        public void onClick(View v) {
            _delrow = _idx;
            CmdHelper.viewAction(_vid, _widget, _node, null, _trans);
        }
    }

    int _delrow;
    public void refreshData(int subid, TreeNode update) {

    }

    /**
     * The switch has only a default branch, so timer is ignored; each save flag equal to "1"
     * triggers its own save.
     */
    public void checkSync(int timer) {
        switch (timer) {
            default:
                if (UtilsVar.getString("save_usrinf").equals("1")) {//保存用户信息
                    SendAction.saveUsrInfo();
                }
                if (UtilsVar.getString("save_appcfg").equals("1")) {//保存应用配置
                    SendAction.saveAppCfg();
                }
                if (UtilsVar.getString("save_devinf").equals("1")) {//保存设备信息
                    SendAction.saveDevInfo();
                }
        }
    }
    public void onResize() {
    }

    /**
     * Sets the mode and queries once at once; it does not start the repeating timer.
     */
    public void setDevQuery(int dbg) {
        _updst = dbg;
        devQruery();
    }
    /**
     * The first run comes after 5 s. Each run reschedules itself before querying, using
     * "qry_delay" or 8000 ms when that is 0 or fails to read, and it queries only when logged in
     * and not in the background. A second call while active does nothing, because qryHandler is
     * already set.
     */
    public void postCheck() {  // 启动定时刷新

        if(qryHandler == null) {
            qryHandler = new Handler(Looper.getMainLooper());
            qryRunnable = new Runnable() {
                @Override
                public void run() {
                    MainActivity._mainAct.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int delay = 8000;       //默认8秒
                            if (_vcfg != null) {
                                try {
                                    delay = _vcfg.getInt("qry_delay");
                                } catch (Exception ex) {}
                            }
                            if (delay == 0) delay = 8000;
                            qryHandler.postDelayed(qryRunnable, delay);
                            if (UtilsField.login() > 0 && !UtilsField.background()) {
                                devQruery();
                            }
                        }
                    });
                }
            };
            qryHandler.postDelayed(qryRunnable, 5000);       // 延时5秒
        }
    }
    /**
     * Nothing is sent without a user id. Mode 4 also records its query time in _tinst. The
     * app-config save and push-token sync run whatever the mode is.
     */
    public synchronized void devQruery() {

        if (UtilsField.uid().isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        if(_updst == 1) {
            SendAction.queryDevSt();                                  // 设备当前状态查询
        }
        else if(_updst == 2) {
            SendAction.queryDevMap();
        }
        else if(_updst == 3) {
            SendAction.queryDevLight(_vid);
        }
        else if(_updst == 4) {
            _tinst = now;
            SendAction.queryInstInfo(_vid);
        }
        if(UtilsVar.appSave().equals("1"))  {       // 保存应用配置
            SendAction.saveAppCfg();
        }
        if(UtilsVar.sendPushToken())  {       // 同步推送token
            CmdHelper.callAction("actions.sys.sync_pushtoken", -1, "");
        }
    }

    public void startDevQuery() {
        synchronized (this) {
            postCheck();
        }
    }
    /**
     * Both fields are nulled under the same lock postCheck runs under, so a later startDevQuery
     * builds a new handler and runnable.
     */
    public void stopDevQuery() {
        synchronized (this) {
            if (qryHandler != null && qryRunnable != null) {
                qryHandler.removeCallbacks(qryRunnable);
                qryHandler = null;
                qryRunnable = null;
            }
        }
    }

    /**
     * Returns true only when it used the back press to step back in the web view's history.
     */
    public boolean popController() {
        if (_iwebview != null && _iwebview.canGoBack()) {
            _iwebview.goBack();
            return true;
        }
        return false;
    }

    @Override
    public int compareTo(Object arg0) {
        ConfigController another = (ConfigController)arg0;
        return _title.compareTo(another.getTitle());
    }

    public String getName(){
        return getClass().getSimpleName();
    }
    long touchDownTime = 0;
    float mPosX, mPosY, mCurPosX, mCurPosY;
    static protected final float FLIP_DISTANCE = 50;  // 触发翻页的滑动距离

    /**
     * A quick right swipe pops this screen. The finger must lift within 200 ms of touching down. A
     * swipe from the left 30 px needs more than width/6, and any other needs more than width/3.5:
     * on a 1080 px screen that is 180 or about 309 px.
     */
    public void setTouchBack(View layout, boolean pass) {
        if(layout == null) {
            return;
        }
        layout.setOnTouchListener(new OnTouchListener() {//触摸事件的监听，若返回true，则onClick等操作无法执行。

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mPosX = event.getX();
                        mPosY = event.getY();
                        mCurPosX = mPosX;
                        mCurPosY = mPosY;
                        touchDownTime = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        mCurPosX = event.getX();
                        mCurPosY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        if (System.currentTimeMillis() - touchDownTime < 200) {
                            if (mCurPosX - mPosX > 0) {
                                if (mPosX < 30) {//从屏幕边缘向右滑动
                                    if (Math.abs(mCurPosX - mPosX) > (ConfigActivity._width / 6)) {
                                        ControllerHelper.unregNotify(ConfigController.this);
                                        ControllerHelper.popControler(ConfigController.this, true);
                                    }
                                } else if (Math.abs(mCurPosX - mPosX) > (ConfigActivity._width / 3.5)) {//正常情况下响应
                                    ControllerHelper.unregNotify(ConfigController.this);
                                    ControllerHelper.popControler(ConfigController.this, true);
                                }
                            }
                            break;
                        }
                }
                // pass is returned for every event, so when it is true the listener consumes all
                // touches and click handlers never fire.
                return pass;
            }
        });
    }

    /**
     * Shows imgsel for down, press, hover-enter and move, and imgnor for any other action such as
     * up or cancel; returning false lets normal click handling go on.
     */
    public static void setButtonBg(Button btn, String imgnor, String imgsel) {

        btn.setBackground(ImageLoader.getDrawable(btn.getContext(), imgnor));
        btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN ||
                        event.getAction() == MotionEvent.ACTION_BUTTON_PRESS ||
                        event.getAction() == MotionEvent.ACTION_HOVER_ENTER ||
                        event.getAction() == MotionEvent.ACTION_MOVE)
                    btn.setBackground(ImageLoader.getDrawable(btn.getContext(), imgsel));
                else
                    btn.setBackground(ImageLoader.getDrawable(btn.getContext(), imgnor));
                return false;
            }
        });
    }

    /**
     * Returns null when the template has no node at path.
     */
    public TreeNode getAction(String path) {
        return _widget.has(path)?_widget.node(path):null;
    }

}
