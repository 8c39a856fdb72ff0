/*
 * Replays a device's recorded track for one chosen day on a map, with a seek bar, play/pause, step
 * buttons and a text line showing time, speed and distance. A date picked in the picker becomes a
 * one-day range that onQueryHis sends as command 901011; historyDelegate loads the returned rows
 * into UtilsMapPath and starts playback. A main-thread Runnable then advances the shared path
 * position every 100 ms, moving the seek bar and redrawing the map until the last point.
 * viewDidLoad must run findView, initTitleView and initView in that order, because each step needs
 * fields the previous one sets. Playback state sits in static fields, so all instances of this
 * class share it.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bigkoo.pickerview.TimePickerView;
import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.Command;
import com.mivenex.Cmd.IAction;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMapPath;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TitleBarView;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.export.UtilsDialog;
import com.mivenex.jbs.R;
import com.mivenex.map.HistoryListView;
import com.mivenex.map.IMap;
import com.mivenex.map.MapUtils;

import java.util.Date;
import java.util.Locale;

/**
 * Screen controller for track playback; in "list" mode a history list panel overlays the map and
 * the title bar buttons switch between the list and the date picker.
 */
public class TrackTripController extends ConfigController {
    protected MyRelativeLayout _layout;
    protected RelativeLayout _root;
    protected View _baseView;
    protected SeekBar _process;
    protected Button _query, _up, _down, _play;
    protected TextView _info;
    protected TextView _date;
    protected Button _traffic, _satellite;
    protected Button _swlist;
    protected boolean _setbg = false;

    /**
     * Start and end of the queried day in epoch seconds; _bgdt stays 0 until a date is picked,
     * which the picker's cancel handler relies on.
     */
    protected long _timebase;
    protected long _bgdt = 0, _eddt = 0;
    private MyRelativeLayout _list;
    /**
     * Set to 1 once the date picker has been shown automatically, so viewDidAppear opens it only
     * on first appearance.
     */
    private int _init = 0;
    /**
     * View id of the widget tree built inside _list.
     */
    private int _lstvid = 0;
    protected IMap _map;
    public View _mapview;
    /**
     * Bound to the main looper, so the playback Runnable always runs on the UI thread and may
     * touch views directly.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());
    protected Context _context;
    TimePickerView _pvTime;
    HistoryListView _listview;

    protected static int _running = 0; // 0 stopped, 1 running
    /**
     * Current playback index, kept in step with UtilsMapPath and the seek bar.
     */
    protected static int _pos = 0, _count = 0;

    protected Runnable runnable = new Runnable() { // 每隔100毫秒执行一次Runnable.
        @Override
        public void run() {
            // When paused, the step is skipped but the Runnable still reposts itself below, so the
            // 100 ms loop keeps ticking until stopPlay removes it.
            if (_running > 0) {
                UtilsMapPath.next();
                _pos = UtilsMapPath.pos();
                onPlayNext();
                _process.setProgress(_pos);
                // At the last point setRunning flips _running from 1 to 0 and stops the loop;
                // returning here keeps the Runnable from being posted again.
                if (_pos >= UtilsMapPath.maxPos()) {
                    setRunning();
                    return;
                }
            }

            handler.postDelayed(this, 100);// 100是延时时长
        }
    };
    String mode;

    public TrackTripController(Context context) {
        super(context);
        _context = context;
    }

    @Override
    public String getName() {
        return this.getClass().getSimpleName();
    }

    @Override
    protected void findView() {
        // Inflated from the top activity's inflater rather than this view's context.
        _baseView = ConfigActivity.topActivity().getLayoutInflater().inflate(R.layout.fragment_map_history, null);

        _titleView = (TitleBarView) _baseView.findViewById(R.id.title_bar);
        _root = (RelativeLayout) _baseView.findViewById(R.id.root);
        _layout = (MyRelativeLayout) _baseView.findViewById(R.id.frame);
        _list = (MyRelativeLayout) _baseView.findViewById(R.id.list);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        lp.leftMargin = 0;
        lp.topMargin = 0;
        // The page fills the screen width and the app height taken from ConfigActivity.
        lp.width = ConfigActivity._width;
        lp.height = ConfigActivity.appheight();
        // Clears any earlier content so calling findView again does not stack a second copy of the
        // layout.
        removeAllViews();

        this.addView(_baseView, lp);

        // _vcfg must already be set (viewDidLoad does this first); any mode other than "list"
        // hides the list panel for good.
        mode = _vcfg.get("mode");
        if (!mode.equals("list"))
            _list.setVisibility(View.GONE);
    }

    /**
     * Looks up each control by name in the view tree under _vid, which initTitleView creates; a
     * name missing from the widget config just leaves that field null.
     */
    public void initView() {
        IViewCreator vc = ViewHelper.getCreator(_vid, "btnsatellite");
        if (vc != null) {
            _satellite = (Button) vc.getView();
            _satellite.setBackground(ImageLoader.getDrawable(_context, _widget.get("widget.map.config.icon.satellite.normal")));
            _satellite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The icon is picked from the state before the toggle: a button that was
                    // selected gets the normal icon and becomes unselected. Nothing changes while
                    // _map is null.
                    boolean isSelected = _satellite.isSelected();
                    if (_map != null) {
                        if (isSelected) {
                            _satellite.setBackground(ImageLoader.getDrawable(_context, _widget.get("widget.map.config.icon.satellite.normal")));
                        } else {
                            _satellite.setBackground(ImageLoader.getDrawable(_context, _widget.get("widget.map.config.icon.satellite.selected")));
                        }
                        _satellite.setSelected(!isSelected);
                        _map.setSatellite(!isSelected);
                    }
                }
            });
        }

        vc = ViewHelper.getCreator(_vid, "btntraffic");
        if (vc != null) {
            _traffic = (Button) vc.getView();
            _traffic.setBackground(ImageLoader.getDrawable(_context, _widget.get("widget.map.config.icon.traffic.normal")));
            _traffic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isSelected = _traffic.isSelected();
                    if (_map != null) {
                        if (isSelected) {
                            _traffic.setBackground(ImageLoader.getDrawable(_context, _widget.get("widget.map.config.icon.traffic.normal")));
                        } else {
                            _traffic.setBackground(ImageLoader.getDrawable(_context, _widget.get("widget.map.config.icon.traffic.selected")));
                        }
                        _traffic.setSelected(!isSelected);
                        _map.setTraffic(!isSelected);
                    }
                }
            });
        }

        vc = ViewHelper.getCreator(_vid, "slider");
        if (vc != null) {
            _process = (SeekBar) vc.getView();
            _process.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    int pos = seekBar.getProgress();
                    _pos = pos;
                    UtilsMapPath.setPos(pos);
                    TrackTripController.this.restartPlay();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    // Android also calls this for programmatic setProgress, so each playback tick
                    // writes the same index back to UtilsMapPath and redraws once more.
                    int pos = seekBar.getProgress();
                    _pos = pos;
                    UtilsMapPath.setPos(pos);
                    TrackTripController.this.onPlayNext();
                }
            });
        }

        vc = ViewHelper.getCreator(_vid, "backward");
        if (vc != null) {
            _up = (Button) vc.getView();
            _up.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Steps the path through UtilsMapPath.up(); the seek bar and map catch up on
                    // the next tick that redraws.
                    UtilsMapPath.up();
                }
            });
            _up.setBackground(ImageLoader.getDrawable(_context, _widget.get("widget.map.config.his.backward")));
        }

        vc = ViewHelper.getCreator(_vid, "forward");
        if (vc != null) {
            _down = (Button) vc.getView();
            _down.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UtilsMapPath.down();
                }
            });
            _down.setBackground(ImageLoader.getDrawable(_context, _widget.get("widget.map.config.his.forward")));
        }

        vc = ViewHelper.getCreator(_vid, "onplay");
        if (vc != null) {
            _play = (Button) vc.getView();
            _play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TrackTripController.this.setRunning();
                }
            });
            // Starts with the stop icon, i.e. the button shows the action that pressing it will
            // take while playing.
            _play.setBackground(ImageLoader.getDrawable(_context, _widget.get("widget.map.config.his.stop")));
        }

        vc = ViewHelper.getCreator(_vid, "info");
        if (vc != null) {
            _info = (TextView) vc.getView();
        }

        vc = ViewHelper.getCreator(_vid, "submit");
        if (vc != null) {
            _query = (Button) vc.getView();

            TimePickerView.Builder builder = new TimePickerView.Builder(_activity, new TimePickerView.OnTimeSelectListener() {
                @Override
                public void onTimeSelect(Date date, View v) {
                    // Only year, month and day are picked; clearing the time of day gives local
                    // midnight. For a midnight of 1000000 seconds the range becomes 1000000 to
                    // 1086400, one 86400-second day.
                    date.setHours(0);
                    date.setMinutes(0);
                    date.setSeconds(0);
                    _bgdt = date.getTime()/1000;
                    _eddt = _bgdt + 86400;
                    onQueryHis(_bgdt, _eddt);
                }

                @Override
                public void onCancel() {
                    // Cancelling before any date was chosen leaves nothing to show, so the page is
                    // closed; after a first query a cancel keeps the current track.
                    if (_bgdt == 0) { // 未选择日期时取消则关闭页面
                        ControllerHelper.popControler(true);
                    }
                }
            }).setOutSideCancelable(false);

            // Flags follow year, month, day, hour, minute, second.
            boolean[] flag = new boolean[] { true, true, true, false, false, false }; //只显示年月日
            builder.setType(flag);

            _pvTime = builder.build();

            _query.setText(Lang.get("lang.common.keys.hisqry"));
            _query.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _pvTime.show();
                }
            });
        }
        IViewCreator swvc = ViewHelper.getCreator(_vid, "swlist");
        if (swvc != null) {
            _swlist = (Button) swvc.getView();
            _swlist.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only opens the list; hiding it again is left to the title bar's right
                    // button.
                    if (_list.getVisibility() == View.GONE) {
                        _list.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        vc = ViewHelper.getCreator(_vid, "date");
        if (vc != null) {
            _date = (TextView) vc.getView();
        }

        vc = ViewHelper.getCreator(_vid, "mapview");
        if (vc != null) {
            _mapview = vc.getView();
        }
    }

    /**
     * Toggles between playing and paused; does nothing until the map exists, so _running cannot
     * change without a map.
     */
    public void setRunning() {
        if (_map != null) {
            if (_running == 0) {
                _running = 1;
                doRun(true);
            } else {
                _running = 0;
                doRun(false);
            }
        }
    }

    /**
     * _play must exist, since both branches set its icon: the stop icon while playing, the start
     * icon while paused.
     */
    public void doRun(boolean con) {
        if (con) {
            _play.setBackground(ImageLoader.getDrawable(_context, _widget.get("widget.map.config.his.stop")));
            this.restartPlay();
        } else {
            _play.setBackground(ImageLoader.getDrawable(_context, _widget.get("widget.map.config.his.start")));
            this.stopPlay();
        }
    }

    /**
     * Redraws the map at the current path position and rebuilds the info line from that point's
     * time, speed and mileage.
     */
    protected void onPlayNext() {
        if (_map != null) {
            int count = UtilsMapPath.maxPos();
            // The seek bar maximum is only ever raised here, never lowered; historyDelegate sets
            // it to the new path length after a query.
            if (_process.getMax() <= count) {
                _process.setMax(count);
            }
            _map.onPlay();

            int tdt = UtilsMapPath.tdt();
            int sp = UtilsMapPath.speed();
            double mileage = UtilsMapPath.mileage();

            // A point with no time value (tdt of 0 or less) blanks the info line instead of
            // showing a zero date.
            if (tdt > 0) {
                try {

                    String txt = Lang.get("lang.map.history.hisfmt");
                    String unt = DataHelper.getcfg("role.devrole.303624");
                    // When this setting is "1" values are shown in miles: speed 100 becomes
                    // "62.0mi/H", and mileage 12345 (divided by 1000, so taken as metres) becomes
                    // 12345 × 0.62 / 1000 = 7.65, shown as "7.7mi".
                    if (unt.equals("1")) {
                        double mf = 0.62;
                        txt = txt.replace("[[1]]", DateTime.format(tdt, "Y-m-d h:i:s", 0)).
                                replace("[[2]]", String.format(Locale.getDefault(), "%.1f", sp * mf) + "mi/H").
                                replace("[[3]]", String.format(Locale.getDefault(), "%.1f", mileage * mf / 1000) + "mi");
                    } else {
                        // Kilometre form: speed is printed as the raw integer, e.g. "100KM/H", and
                        // mileage 12345 gives "12.3KM".
                        txt = txt.replace("[[1]]", DateTime.format(tdt, "Y-m-d h:i:s", 0)).
                                replace("[[2]]", sp + "KM/H").
                                replace("[[3]]", String.format(Locale.getDefault(), "%.1f", mileage / 1000) + "KM");
                    }

                    _info.setText(txt);
                } catch (Exception e) {
                    Log.e(getName(), "onPlayNext info format", e);
                    _info.setText("");
                }
            } else {
                _info.setText("");
            }
        }
    }

    protected void restartPlay() {
        if (handler != null) {
            // Removing pending callbacks first keeps exactly one copy of the Runnable queued, so
            // repeated restarts do not speed up playback.
            handler.removeCallbacks(runnable);
            // The first step comes after 50 ms; later steps follow the Runnable's own 100 ms
            // delay.
            handler.postDelayed(runnable, 50);
            _running = 1;
            Log.i("lzhstopPlay", "restartPlay");
        }
    }

    /**
     * Unlike restartPlay, this does not check handler for null; it is assigned at construction and
     * never reset in this class.
     */
    protected void stopPlay() {
        handler.removeCallbacks(runnable);
        _running = 0;
        Log.i("lzhstopPlay", "stopPlay");
    }

    /**
     * Both bounds are sent as decimal second strings under two key pairs, bgdt/eddt and
     * bgsdt/edsdt, with the current device's tid.
     */
    public void onQueryHis(long bgdt, long eddt) {
        UtilsDialog.showWaiting();
        String sbgdt = String.format("%d", bgdt);
        String seddt = String.format("%d", eddt);

        TreeNode pkt = new TreeNode();
        pkt.set("tid", UtilsField.tid());
        pkt.set("bgdt", "" + sbgdt);
        pkt.set("eddt", "" + seddt);
        pkt.set("bgsdt", "" + sbgdt);
        pkt.set("edsdt", "" + seddt);
        // The reply is routed through this slot to historyDelegate, which frees it once the
        // command finishes.
        _slot = CmdHelper.getSlot(historyDelegate, true);
        // The shared rows node is emptied and handed to UtilsMapPath before sending, so the
        // previous track is gone while the query is pending.
        UtilsApp.gsSwap().node("rows").clear();
        UtilsMapPath.setPath(UtilsApp.gsSwap().node("rows"));
        Command.send("901011", pkt, pkt, 0, _slot, _vid);
    }

    private void initTitleView(){
        // The title bar height is the larger of the dimension resource and the configured height
        // converted from dip to pixels; e.g. a 48 px resource and a configured 56 dip on a 2.0
        // density screen give 112 px.
        int titleBarHeight = (int)getResources().getDimension(R.dimen.fragment_title_head);
        if(_vcfg.has("titlebar.layout.height")){
            int _barHeight = DensityUtil.dip2px(getContext(),_vcfg.getInt("titlebar.layout.height"));
            titleBarHeight =titleBarHeight >_barHeight ? titleBarHeight : _barHeight;
        }
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // In full-screen mode the title bar also covers the status bar, so its height grows by
        // _sttop.
        if(ScreenUtil.showFullScreen()) {
            lp.leftMargin = 0;
            lp.topMargin = 0;
            lp.width = ConfigActivity._width;
            lp.height = ConfigActivity._sttop + titleBarHeight;
            _titleView.setLayoutParams(lp);
        }else{
            lp.leftMargin = 0;
            lp.topMargin = 0;
            lp.width = ConfigActivity._width;
            lp.height = titleBarHeight;
            _titleView.setLayoutParams(lp);
        }
        Rect dispBounds = new Rect();
        dispBounds.left = 0;
        dispBounds.top = 0;
        dispBounds.right = ConfigActivity._width;
        dispBounds.bottom = titleBarHeight;
        _titleView.initView(dispBounds);
        _titleView.setCommonTitle(0, 0, 8, 8);
        _titleView.setConfig(this, _vcfg);

        //history 特殊处理
        _titleView.setBtnLeftOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In list mode, back from the map first reopens the list; back from the list
                // closes the page.
                if (_vcfg.get("mode").equals("list")) {
                    if (_list.getVisibility() == VISIBLE) {
                        ControllerHelper.finishControler(_activity);
                    } else{
                        _list.setVisibility(VISIBLE);
                    }
                } else {
                    ControllerHelper.finishControler(_activity);
                }
            }
        });
        _titleView.setBtnRightOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Right button flips between list and map; leaving the list opens the date picker
                // so a day can be chosen.
                if (_list != null && mode.equals("list")) { //判断是否需要显示
                    if (_list.getVisibility() == GONE) {
                        _list.setVisibility(View.VISIBLE);
                    } else {
                        _list.setVisibility(View.GONE);
                        if (_pvTime != null) {
                            _pvTime.show();
                        }
                    }
                }
            }
        });


        lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        if(ScreenUtil.showFullScreen()) {
            // With "full" set to "1" the map fills the whole app height under the status bar;
            // otherwise it starts below it.
            if(_vcfg.get("full").equals("1")){
                lp.leftMargin = 0;
                lp.topMargin = 0;
                lp.width = ConfigActivity._width;
                lp.height = ConfigActivity._app_height;
            }else{
                lp.leftMargin = 0;
                lp.topMargin = ConfigActivity._sttop;
                lp.width = ConfigActivity._width;
                lp.height = ConfigActivity._app_height-ConfigActivity._sttop;
            }
        }else{
            lp.leftMargin = 0;
            lp.topMargin = 0;
            lp.width = ConfigActivity._width;
            lp.height = ConfigActivity._app_height;
        }
        // The container gets its pixel size in _iw/_ih and the widget node's width and height in
        // _vw/_vh before ViewHelper.create lays out the widget tree in it.
        _layout._iw = lp.width;
        _layout._ih = lp.height;
        TreeNode mapNode = _widget.node("widget.map.mapHistoryList");
        _layout._vw = mapNode.getInt("width");
        _layout._vh = mapNode.getInt("height");
        _layout.setLayoutParams(lp);
        dispBounds.set(0, 0, lp.width, lp.height);
        // _vid is assigned here; initView depends on it, so initTitleView must run before it.
        _vid = ViewHelper.create(_widget, mapNode, _layout, dispBounds);
        ViewHelper.setTrans(_vid, _trans);

        //---------------------------------------------------------
        //history listview
        lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.leftMargin = 0;
        // The list panel sits just below the status bar and title bar and takes the rest of the
        // app height.
        lp.topMargin = ConfigActivity._sttop + titleBarHeight;
        lp.width = ConfigActivity._width;
        lp.height = ConfigActivity._app_height-ConfigActivity._sttop-titleBarHeight;
        _list._iw = lp.width;
        _list._ih = lp.height;
        TreeNode listViewNode = _widget.node("widget.map.historyListView");
        _list._vw = listViewNode.getInt("width");
        _list._vh = listViewNode.getInt("height");
        _list.setLayoutParams(lp);
        dispBounds.set(0, 0, lp.width, lp.height);
        _lstvid = ViewHelper.create(_widget, listViewNode, _list, dispBounds);
        ViewHelper.setTrans(_lstvid, _trans);
        _listview.initView(_lstvid,_list);
    }

    @Override
    public void refreshData(int year, TreeNode p) {
        // Nothing is refreshed without a current device or a _title; the update is posted to the
        // UI thread because this may be called from another thread.
        if (UtilsField.curdev() == null || _title == null) {
            return;
        }
        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
            public void run() {
                TreeNode curdev = UtilsField.curdev();
                ViewHelper.updateField(_vid, curdev);
                if (_titleView != null) {
                    _titleView.refreshData(curdev);
                }
            }
        });
    }

    @Override
    public void viewDidLoad() {
        // Registers for notifications, which onNotify forwards to the history list;
        // viewDidDisappear unregisters.
        ControllerHelper.regNotify(this);
        // _vcfg must be set before findView reads "mode" from it.
        _vcfg = _widget.node("widget.map.mapHistoryList");
        findView();
        initTitleView();
        initView();
        // The map is wrapped around the "mapview" view that initView found, so it has to come
        // after initView.
        _map = MapUtils.getMapView(_widget, UtilsField.getMapType(), _mapview);
        _map.onCreate(_activity._savedInstanceState);
        // Mode 2 is the playback mode; historyDelegate sets it again after each query.
        _map.setMode(2); // 这里是回放
    }

    @Override
    public void viewDidAppear() {
        if (_vcfg != null) {
            if (_vcfg.get("mode").equals("list")) {
                if(_listview != null) {
                    _listview.viewDidAppear();
                }
            } else {
                // In map mode the date picker opens once, on first appearance only, guarded by
                // _init.
                if (_init == 0 && _pvTime != null) {
                    _init = 1;
                    _pvTime.show(); // 弹出时间选择器
                }
            }
        }
    }

    @Override
    public void viewDidDisappear() {
        ControllerHelper.unregNotify(this);
        if(_listview != null){
            _listview.viewDidDisappear();
        }

    }

    @Override
    public boolean popController() {
        // Returning true consumes the back action: in list mode with the list hidden, back reopens
        // the list instead of leaving.
        if (mode.equals("list") && _list != null && _list.getVisibility() == GONE) {
            _list.setVisibility(View.VISIBLE);
            return true;
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (_map != null)
            _map.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    }

    @Override
    public void onResume() {
        if (_map != null) {
            _map.onResume();
            // Resumes playback only if onPause stopped it, then clears the flag so it happens
            // once.
            if (_lastst > 0) {
                _lastst = 0;
                this.doRun(true);
            }
        }
    }

    @Override
    public void onPause() {
        if (_map != null)
            _map.onPause();
        // Remembers that playback was running and pauses it through setRunning, which flips the
        // running state from 1 to 0.
        if (_running > 0) {
            _lastst = _running;
            this.setRunning();
        }
    }

    @Override
    public void onDestroy() {
        if (_map != null)
            _map.onDestroy();
    }

    IAction.Delegate historyDelegate = new IAction.Delegate() {

        @Override
        public void exceptinExecute(int code, TreeNode msg) {
            UtilsDialog.hideWaiting();
        }

        @Override
        public void finishExecute(int code, final TreeNode msg) {
            // The slot is freed on completion whatever the code; a nonzero code shows nothing
            // beyond closing the waiting dialog.
            UtilsDialog.hideWaiting();

            CmdHelper.delSlot(_slot);

            if (code == 0) {
                MainActivity.runUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int count;
                        TreeNode rows = msg.node("body.rows");

                        count = rows.size();

                        // A track needs at least two points, so zero or one row shows the
                        // empty-result alert and keeps the old view.
                        if (count <= 1) {
                            UtilsDialog.showAlert("lang.device.alert.901011_empty", null);
                            return;
                        }
                        if(_list != null) {
                            _list.setVisibility(GONE);
                        }

                        // The path is reset to the start, then the inner UI post zeroes the seek
                        // bar, starts playback and sizes the bar to the new path length.
                        UtilsMapPath.setPath(rows);
                        UtilsMapPath.setRunning(2);
                        UtilsMapPath.setPos(0);
                        _activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _process.setProgress(0);
                                _map.setMode(2);
                                doRun(true);
                                _process.setMax(UtilsMapPath.maxPos());
                                // The date label shows the day's start, _bgdt, as year-month-day.
                                _date.setText(DateTime.format(_bgdt, "Y-m-d", 0));
                            }
                        });
                    }
                });

            }
        }

        @Override
        public void beginExecute(int code, TreeNode msg) {
        }

        @Override
        public void endExecute(int code, TreeNode msg) {
        }
    };

    @Override
    public void onNotify(TreeNode msg, TreeNode dev) {
        if(_listview != null){
            _listview.onNotify(msg,dev);
        }
    }

    /**
     * Playback state saved by onPause (1 if it was running) and cleared by onResume once playback
     * restarts.
     */
    int _lastst = 0;
}
