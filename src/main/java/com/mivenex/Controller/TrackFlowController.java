/*
 * Runs a map screen that follows the current device. It inflates a layout, builds the configured
 * widgets and title bar, and connects the map buttons to an IMap implementation. It also stores
 * the phone's own position in the static fields IMap._plat and IMap._plng. viewDidLoad must run
 * first, because it builds the views and creates _map. viewDidAppear registers for field updates
 * and starts a periodic timer, and viewDidDisappear removes both. Location fixes and map address
 * callbacks write a distance and an address into the current device node, and the widgets are then
 * refreshed on the UI thread.
 */
package com.mivenex.Controller;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.ActionTrackSync;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.SendAction;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.jbs.R;
import com.mivenex.map.IMap;
import com.mivenex.map.MapUtils;

/**
 * One instance serves as both the map event listener and the Android location listener, so the
 * same object is passed to setMapEventListener, requestLocationUpdates and removeUpdates.
 */
public class TrackFlowController extends ConfigController implements IMap.OnMapEvent, LocationListener {

    protected View _baseView;
    protected MyRelativeLayout _layout;
    /**
     * This is the view from the widget named "mapview". viewDidLoad hands it to
     * MapUtils.getMapView, which builds _map around it.
     */
    public View _mapview;
    /**
     * Stays null until viewDidLoad runs, which is why each lifecycle forwarder checks it before
     * use.
     */
    public IMap _map;

    protected Button mPhone; //查看手机
    protected Button mCar; //停车位置
    protected Button mCarTrk; //车辆追踪
    protected Button mSatellite; //卫星
    protected Button mTraffic; //路况
    protected Button mHistory; //行驶记录
    protected Button mNavi; //导航

    protected boolean _setbg=false;
    protected RelativeLayout _root;

    /**
     * Scratch bounds reused for the title bar and the widget area, so its value depends on which
     * step wrote to it last.
     */
    Rect rect= new Rect();

    /**
     * Holds the time of the last full refresh in viewDidAppear. Any reappearance within 3000 ms of
     * it skips that refresh.
     */
    public long queryTime=0;
    /**
     * Holds the time the timer last sent its once-a-minute action. It starts at 0, so the first
     * tick always sends it.
     */
    public long ttrack=0;
    /**
     * The timer compares this time stamp against a 1900 ms gap before it sends its second action.
     */
    public long tqry=0;

    /**
     * A single instance is kept so that the object passed to addTimer is the same one later passed
     * to delTimer.
     */
    MyOnDelay ontimer=new MyOnDelay();

    LocationManager locationManager;
    private String bestProvider;

    public TrackFlowController(Context context) {
        super(context);
        _context=context;
        // The service is fetched from the static MainActivity._mainAct, not from the context
        // argument, so that activity must already exist when this controller is built.
        locationManager = (LocationManager) MainActivity._mainAct.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE); // 低精度
        criteria.setAltitudeRequired(false);
        criteria.setPowerRequirement(Criteria.POWER_LOW); // 低功耗
        criteria.setBearingRequired(false);
        // With enabledOnly false, the result may name a provider that is currently disabled. It
        // can also be null, and later code checks for that before using it.
        bestProvider = locationManager.getBestProvider(criteria, false);
    }

    //获取控制器名称
    @Override
    public String getName() {
        // Returns the runtime class's simple name, for example "TrackFlowController", or a
        // subclass's name when a subclass is used.
        return this.getClass().getSimpleName();
    }

    //加载视图
    @Override
    protected void findView()
    {
        // The layout is inflated with no parent, so its root layout parameters are ignored.
        // addView then gives it an explicit size of the screen width by
        // ConfigActivity.appheight().
        LayoutInflater inflater=ConfigActivity.topActivity().getLayoutInflater();
        _baseView=inflater.inflate(R.layout.fragment_map_track_flow, null);
        _titleView = _baseView.findViewById(R.id.title_bar);
        _root= _baseView.findViewById(R.id.root);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = 0;
        params.topMargin = 0;
        params.width = ConfigActivity._width;
        params.height = ConfigActivity.appheight();
        // Widgets from the configuration are created inside this container in initTitleView.
        _layout=_baseView.findViewById(R.id.frame);
        addView(_baseView, params);
    }

    //初始化
    public void initView() {
        // Depends on _vid, which initTitleView fills. Any widget name missing from the
        // configuration returns null here, which leaves that field null and its click handler
        // unset.
        IViewCreator v = ViewHelper.getCreator(_vid, "btnphone");
        if(v!=null)
            mPhone = (Button) v.getView();

        v = ViewHelper.getCreator(_vid, "btncar");
        if(v!=null)
            mCar = (Button)v.getView();

        v = ViewHelper.getCreator(_vid, "btntrack");
        if(v!=null)
            mCarTrk = (Button)v.getView();

        v = ViewHelper.getCreator(_vid, "btnsatellite");
        if(v!=null)
            mSatellite = (Button)v.getView();

        v = ViewHelper.getCreator(_vid, "btntraffic");
        if(v!=null)
            mTraffic = (Button)v.getView();

        v = ViewHelper.getCreator(_vid, "btnhistory");
        if(v!=null)
            mHistory = (Button)v.getView();

        v = ViewHelper.getCreator(_vid, "btnnavi");
        if(v!=null)
            mNavi = (Button)v.getView();

        v = ViewHelper.getCreator(_vid, "mapview");
        if(v!=null)
            _mapview = v.getView();


        if(mCar!=null) {
            setButtonBg(mCar,UtilsApp.gsAppCfg().get("widget.map.config.icon.car.normal"),UtilsApp.gsAppCfg().get("widget.map.config.icon.car.selected"));
            mCar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Click handlers use _map directly. viewDidLoad assigns _map right after
                    // initView, before the screen can take clicks.
                    _map.onCar();
                }
            });
        }

        if(mPhone!=null) {
            setButtonBg(mPhone,UtilsApp.gsAppCfg().get("widget.map.config.icon.phone.normal"),UtilsApp.gsAppCfg().get("widget.map.config.icon.phone.selected"));
            mPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _map.onPhone(true);
                }
            });
        }

        if(mCarTrk!=null) {
            setButtonBg(mCarTrk,UtilsApp.gsAppCfg().get("widget.map.config.icon.track.normal"),UtilsApp.gsAppCfg().get("widget.map.config.icon.track.selected"));
            mCarTrk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The state before the click picks the icon for the new state. For example, an
                    // unselected button shows the "selected" icon, becomes selected, and calls
                    // onTrack(true). A second click reverses all three steps.
                    boolean selected=mCarTrk.isSelected();
                    if(selected)
                        mCarTrk.setBackground(ImageLoader.getDrawable(mCarTrk.getContext(),_widget.get("widget.map.config.icon.track.normal")));
                    else
                        mCarTrk.setBackground(ImageLoader.getDrawable(mCarTrk.getContext(),_widget.get("widget.map.config.icon.track.selected")));
                    mCarTrk.setSelected(!selected);
                    _map.onTrack(!selected);
                }
            });
        }

        //导航
        if(mNavi!=null) {
            setButtonBg(mNavi,UtilsApp.gsAppCfg().get("widget.map.config.icon.navi.normal"),UtilsApp.gsAppCfg().get("widget.map.config.icon.navi.selected"));
            mNavi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _map.onNaviClick();
                }
            });
        }

        if(mSatellite!=null) {
            // Satellite and traffic get only their normal icon here instead of going through
            // setButtonBg. Each click then swaps the icon by hand, in the same toggle pattern as
            // the track button.
            mSatellite.setBackground(ImageLoader.getDrawable( mSatellite.getContext(),UtilsApp.gsAppCfg().get("widget.map.config.icon.satellite.normal")));
            mSatellite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean selected=mSatellite.isSelected();
                    if(selected)
                        mSatellite.setBackground(ImageLoader.getDrawable( mSatellite.getContext(),UtilsApp.gsAppCfg().get("widget.map.config.icon.satellite.normal")));
                    else
                        mSatellite.setBackground(ImageLoader.getDrawable( mSatellite.getContext(),UtilsApp.gsAppCfg().get("widget.map.config.icon.satellite.selected")));
                    mSatellite.setSelected(!selected);
                    _map.setSatellite(!selected);
                }
            });
        }

        if(mTraffic!=null) {
            mTraffic.setBackground(ImageLoader.getDrawable( mTraffic.getContext(),UtilsApp.gsAppCfg().get("widget.map.config.icon.traffic.normal")));
            mTraffic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean selected=mTraffic.isSelected();
                    if(selected)
                        mTraffic.setBackground(ImageLoader.getDrawable( mTraffic.getContext(),UtilsApp.gsAppCfg().get("widget.map.config.icon.traffic.normal")));
                    else
                        mTraffic.setBackground(ImageLoader.getDrawable( mTraffic.getContext(),UtilsApp.gsAppCfg().get("widget.map.config.icon.traffic.selected")));
                    mTraffic.setSelected(!selected);
                    _map.setTraffic(!selected);
                }
            });
        }

        if(mHistory!=null) {
            setButtonBg(mHistory, UtilsApp.gsAppCfg().get("widget.map.config.icon.track.normal"), UtilsApp.gsAppCfg().get("widget.map.config.icon.track.selected"));
            mHistory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the history controller through SendAction with a null argument. The
                    // map is not involved.
                    SendAction.historyController(null);
                }
            });
        }
    }

    //初始化标题
    private void initTitleView(){
        // The dimension resource sets the minimum title height. A configured height, given in dp,
        // replaces it only when larger. For example, a 144 px resource and 60 dp at density 3 (180
        // px) give 180.
        int titleh=(int)getResources().getDimension(R.dimen.fragment_title_head);
        if(_vcfg.has("titlebar.layout.height")) {
            int h = DensityUtil.dip2px(getContext(),_vcfg.getInt("titlebar.layout.height"));
            if (h > titleh)
                titleh = h;
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // In full-screen mode the title bar extends under the status bar, so its height adds
        // _sttop.
        if(ScreenUtil.showFullScreen()) {
            params.leftMargin = 0;
            params.topMargin = 0;
            params.width = ConfigActivity._width;
            params.height = ConfigActivity._sttop + titleh;
        }else{
            params.leftMargin = 0;
            params.topMargin = 0;
            params.width = ConfigActivity._width;
            params.height = titleh;
        }
        _titleView.setLayoutParams(params);
        rect.left = 0;
        rect.top = 0;
        rect.right = ConfigActivity._width;
        rect.bottom = titleh;
        _titleView.initView(rect);
        _titleView.setConfig(this, _vcfg);
        _titleView.setBtnLeftOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button pops this controller. If there is nothing to pop, it finishes
                // the controller through ControllerHelper.
                if(!popController())
                    ControllerHelper.finishControler(_activity);
            }
        });

        //初始化控件区域
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = 0;
        // The widget area starts just below the title and fills the rest of the app height. For
        // example, an _app_height of 1800 and a titleh of 150 give top 150 and height 1650.
        params.topMargin = titleh;                      //更新纵坐标
        params.width = ConfigActivity._width;
        params.height = ConfigActivity._app_height - titleh;
        //设置View大小
        _layout._iw = params.width;
        _layout._ih = params.height;
        // The design size from the configuration is stored beside the actual pixel size in _iw and
        // _ih.
        _layout._vw = _vcfg.getInt("width");
        _layout._vh = _vcfg.getInt("height");
        rect.set(0, 0, params.width, params.height);
        //初始化控件
        _vid = ViewHelper.create(_widget,_vcfg,_layout,rect);


        ViewHelper.setTrans(_vid,_trans);
        // Resets the scratch rect to the whole widget area after the widgets are created.
        rect.set(0, 0, _layout._iw, _layout._ih);
    }

    //调整视图大小
    private void resizeView(){
        //view大小
        int vw=ConfigActivity._width;
        // The usable height leaves out the main tab bar.
        int tabheight=(int)UtilsField.mainTabHeight(_activity,null);
        int vh=ConfigActivity._app_height-tabheight;
        //标题高度
        int titleh=(int)getResources().getDimension(R.dimen.fragment_title_head);
        if(_vcfg==null)
            return;
        // A negative titlebar.height hides the title (height 0), and an empty value keeps the
        // resource height. A configured value replaces the resource height only when it converts
        // to more than 20 px.
        if(_vcfg.getInt("titlebar.height")<0)
            titleh=0;
        else if(!_vcfg.get("titlebar.height").isEmpty()) {
            int h = DensityUtil.dip2px(getContext(),_vcfg.getInt("titlebar.height"));
            if (h > 20)
                titleh = h;
        }
       RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
       if(ScreenUtil.showFullScreen()) {
           params.leftMargin = 0;
           params.topMargin = 0;
           params.width = ConfigActivity._width;
           params.height = ConfigActivity._sttop + titleh;
       }else{
           params.leftMargin = 0;
           params.topMargin = 0;
           params.width = ConfigActivity._width;
           params.height = titleh;
       }
        _titleView.setLayoutParams(params);
        //初始化控件区域
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        //全窗口
        if(_vcfg.get("full").equals("1")){
            if(ScreenUtil.showFullScreen()) {
                params.leftMargin = 0;
                params.topMargin = ConfigActivity._sttop;
                params.width = ConfigActivity._width;
                params.height = vh - ConfigActivity._sttop;
            }else{
                params.leftMargin = 0;
                params.topMargin = 0;
                params.width = ConfigActivity._width;
                params.height = vh;
            }
        }else{
            //显示标题
            if(ScreenUtil.showFullScreen()) {
                params.leftMargin = 0;
                params.topMargin = ConfigActivity._sttop+titleh;
                params.width = ConfigActivity._width;
                params.height = vh - titleh - ConfigActivity._sttop;
            }else{
                params.leftMargin = 0;
                params.topMargin = titleh;
                params.width = ConfigActivity._width;
                params.height = vh - titleh;
            }
        }
        //设置View大小
        rect.left=0;
        rect.top=0;
        rect.right=ConfigActivity._width;
        rect.bottom=params.height;
        _titleView.reinitView(rect);
        _layout._ih=params.height;
        _layout._iw=vw;
        // The width is doubled after _iw has already stored the screen width. The layout is
        // therefore twice the screen width while _iw keeps the single width.
        params.width*=2;
        _layout.setLayoutParams(params);
     }

    /*
      * 刷新视图信息
      */
    @Override
    public void refreshData(int type,TreeNode node){
        // Returns before posting anything when there is no current device or _title is null.
        if(UtilsField.curdev()==null || _title==null)
            return;
        // Posts the view updates to the UI thread. The device is read again inside the Runnable
        // because it may change between posting and running.
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TreeNode dev=UtilsField.curdev();
                if(dev==null)
                    return;
                if(_map!=null){
                    _map.updateFlow();
                }
                // Widgets are updated before lloc.pcdis is recomputed below. Only the title
                // refresh that follows sees the new distance during this pass.
                ViewHelper.updateField(_vid,dev);
                //计算距离
                dev.set("lloc.pcdis",String.format("%.2f",(Double.valueOf(MapUtils.getDistance(dev.getDouble("lloc.lat"),dev.getDouble("lloc.lng"),IMap._plat,IMap._plng))/1000)));
                if(_titleView!=null)
                    _titleView.refreshData(dev);
            }
        });
    }

    public class MyOnDelay implements MyApplication.OnDelay {
        @Override
        public void onTimer() {
            long ts=System.currentTimeMillis();
            // Sends this action when more than 60 seconds have passed since the last send.
            if(ts-ttrack>60000){
                CmdHelper.callAction("actions.device.303598",-1,"");
                ttrack=ts;
            }
            if(ts-tqry>1900){
                TreeNode cur = UtilsField.curdev();
                String devsType=UtilsField.getDevType(null);
                // Stops early when there is no current device or the device type is empty. Types
                // starting with "AT" or "BA" also stop when there is only one device, and types
                // starting with "BL" always stop.
                if(cur==null || devsType.isEmpty())
                    return;
                if(devsType.startsWith("AT")||devsType.startsWith("BA")) {
                    if (UtilsField.devices().size() == 1)
                        return;
                }
                if (devsType.startsWith("BL"))
                    return;
                CmdHelper.callAction("actions.device.203100",-1,"");
            }
        }
    }

    //视图创建调用
    @Override
    public void viewDidLoad() {
        // The order matters. findView sets _titleView and _layout, initTitleView creates _vid,
        // initView looks up widgets in _vid, and only then is the map built from _mapview.
        findView();
        initTitleView();
        initView();
        // The map implementation is chosen from the activity's _maptype and is given the saved
        // instance state right away.
        _map=MapUtils.getMapView(_widget,this._activity._maptype,_mapview);
        _map.onCreate(_activity._savedInstanceState);
        // The last known fix is read only when both location permissions are granted. It fills
        // IMap._plat and _plng so that a distance is available before the first live update
        // arrives.
        if (ActivityCompat.checkSelfPermission(_context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(_context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            if(bestProvider!=null) {
                Location location = locationManager.getLastKnownLocation(bestProvider);
                if(location!=null){
                    IMap._plat=location.getLatitude();
                    IMap._plng=location.getLongitude();
                    TreeNode cur = UtilsField.curdev();
                    if(cur!=null) {
                        cur.set("lloc.pcdis", String.format("%.2f", (Double.valueOf(MapUtils.getDistance(cur.getDouble("lloc.lat"), cur.getDouble("lloc.lng"), IMap._plat, IMap._plng)) / 1000)));
                    }
                }
            }
        }
        // viewDidAppear applies the same mode value again on the first appearance.
        _map.setMode(6);
        _map.setMapEventListener(this);
    }

    //当前视图出现调用
    @Override
    public void viewDidAppear() {
        // Limits the full refresh to once per 3000 ms. The calls to super, addTimer and the
        // immediate tick below run on every appearance.
        if(System.currentTimeMillis()-queryTime>3000) {
            queryTime = System.currentTimeMillis();
            UtilsField.regUpdate(this);
            if(_map!=null) {
                _map.onCar();
                // _loaded marks the first appearance, so the mode is set only once on that path.
                if (_loaded == 0) {
                    _loaded = 1;
                    _map.setMode(6);
                }
            }
            ViewHelper.viewDidAppear(_vid);
        }
        super.viewDidAppear();
        MyApplication.getInstance().addTimer(ontimer);
        // Runs one tick immediately instead of waiting for the first timer period.
        ontimer.onTimer();

    }

    //视图消失调用
    @Override
    public void viewDidDisappear() {
        // Undoes viewDidAppear's registration, widget appearance and timer, using the same ontimer
        // object.
        super.viewDidDisappear();
        UtilsField.unregUpdate(this);
        ViewHelper.viewDidDisappear(_vid);
        MyApplication.getInstance().delTimer(ontimer);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Each lifecycle forwarder passes the event to the map only after viewDidLoad has created
        // it.
        if(_map!=null)
            _map.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if(_map!=null)
            _map.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        if(_map!=null)
            _map.onResume();
        if (ActivityCompat.checkSelfPermission(_context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(_context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if(locationManager!=null) {
                if (bestProvider != null) {
                    // Asks for fixes at most every 2000 ms and after at least 1 m of movement,
                    // delivered to onLocationChanged on this instance.
                    locationManager.requestLocationUpdates(bestProvider, 2000, 1, this);
                }
            }
        }

    }

    @Override
    public void onPause() {
        if(_map!=null)
            _map.onPause();
        if (ActivityCompat.checkSelfPermission(_context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(_context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Stops location updates while paused. onResume requests them again.
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onDestroy() {
        if(_map!=null)
            _map.onDestroy();
        locationManager.removeUpdates(this);
    }

    @Override
    public void OnMapClick(TreeNode node) {
    }

    @Override
    public void OnMarkClick(TreeNode node) {
    }

    @Override
    public void onLocationChanged(Location location) {
        // Ignores any fix with a latitude or longitude within 0.001 of zero.
        if(Math.abs(location.getLatitude())>0.001 && Math.abs(location.getLongitude())>0.001) {
            // fnew is true when no phone position was known before this fix. In that case one
            // general update is broadcast once the distance is set.
            boolean fnew=Math.abs(IMap._plat)<0.001 && Math.abs(IMap._plng)<0.001;
            IMap._plat = location.getLatitude();
            IMap._plng = location.getLongitude();
            // the phone's own track, cached and uploaded (311101) unless the account works no orders
            ActionTrackSync.addPoint(IMap._plat, IMap._plng, (int) location.getBearing());
            TreeNode cur = UtilsField.curdev();
            if (cur != null) {
                // Stores the same two-decimal, divided-by-1000 distance that refreshData computes.
                cur.set("lloc.pcdis", String.format("%.2f", MapUtils.getDistance(cur.getDouble("lloc.lat"), cur.getDouble("lloc.lng"), IMap._plat, IMap._plng) / 1000));
                if(fnew)
                    UtilsField.sendUpdate(0, null);
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void OnGetAddress(TreeNode node) {
        TreeNode cur = UtilsField.curdev();
        if(cur!=null){
            // Copies the address that the map resolved into the current device node, then redraws
            // the widgets through refreshData.
            cur.set("lloc.addr",node.get("addr"));
            refreshData(0,null);
        }
    }
}
