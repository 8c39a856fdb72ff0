/*
 * Drives a map track-playback page. The user picks one day in a date picker, the day's points are
 * requested with command 901011, and the returned rows are replayed point by point on a map with a
 * slider, play/stop and step buttons, and an info line. viewDidLoad must run findView,
 * initTitleView and initView in that order: initTitleView builds the widget tree whose id _vid
 * initView searches, and the map is then created inside the view initView finds. Playback state
 * lives in the static _running and _pos and in UtilsMapPath, which holds the path and current
 * index, and a main-looper Handler ticks through it. In list mode a HistoryListView panel overlays
 * the map, and the back and title buttons toggle it.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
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

public class HistoryController extends ConfigController {
    protected RelativeLayout _root;
    protected MyRelativeLayout _layout;
    private MyRelativeLayout _list;
    protected View _baseView;
    protected Button _up;
    protected Button _down;
    protected Button _play;
    protected Button _traffic;
    protected Button _satellite;
    protected Button _query;
    protected Button _swlist;
    protected TextView _info;
    protected TextView _date;
    protected SeekBar _process;
    protected boolean _setbg = false;
    /**
     * Start of the queried day in epoch seconds. It stays 0 until a day is picked, and the
     * picker's cancel handler uses that to leave the page.
     */
    protected long _bgdt = 0;
    /**
     * End of the queried window, which is _bgdt plus 86400 seconds once a day is picked.
     */
    protected long _eddt = 0;
    protected long _timebase;

    /**
     * Static, so it is shared by every instance. 0 means playback is stopped, and any value above
     * 0 lets the tick advance.
     */
    protected static int _running = 0;
    /**
     * Static index of the point being shown, kept in step with UtilsMapPath.setPos and the slider.
     */
    protected static int _pos = 0;
    protected static int _count = 0;

    /**
     * Set to 1 the first time the date picker opens by itself, so the page does not prompt again
     * when it reappears.
     */
    private int _init = 0;
    protected IMap _map;

    /**
     * Widget-tree id of the list panel, returned by ViewHelper.create in initTitleView.
     */
    private int _lstvid = 0;

    public HistoryController(Context context) {
        super(context);
        _context = context;
    }

    @Override
    public String getName() {
        // Uses the runtime class, so a subclass reports its own simple name.
        return this.getClass().getSimpleName();
    }

    protected Context _context;

    @Override
    protected void findView() {
        // The inflated page replaces any children this controller already had and is sized to the
        // full app width and height.
        LayoutInflater inflater = ConfigActivity.topActivity().getLayoutInflater();
        _baseView = inflater.inflate(R.layout.fragment_map_history, null);
        _titleView = (TitleBarView) _baseView.findViewById(R.id.title_bar);
        _root = (RelativeLayout) _baseView.findViewById(R.id.root);
        _layout = (MyRelativeLayout)_baseView.findViewById(R.id.frame);
        _list = (MyRelativeLayout)_baseView.findViewById(R.id.list);
        //baseview
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        layoutParams.leftMargin = 0;
        layoutParams.topMargin = 0;
        layoutParams.width = ConfigActivity._width;
        layoutParams.height = ConfigActivity.appheight();
        removeAllViews();
        addView(_baseView, layoutParams);

        // _vcfg must already hold the page config, and viewDidLoad sets it before calling here.
        // Any mode other than list starts with the list panel hidden.
        mode = _vcfg.get("mode");
        if (mode.equals("list") == false) {
            _list.setVisibility(View.GONE);
        }
    }

    public void initView() {
        // Every lookup uses _vid, the widget tree built in initTitleView. A control absent from
        // the config is skipped, leaving its field null.
        IViewCreator sButton = ViewHelper.getCreator(_vid, "btnsatellite");
        if (sButton != null) {
            _satellite = (Button) sButton.getView();
            _satellite.setBackground(ImageLoader.getDrawable(_context,_widget.get("widget.map.config.icon.satellite.normal")));
            _satellite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The selected flag is the toggle state. A click flips it, swaps the icon and
                    // passes the new value to the map; while no map exists the click does nothing.
                    boolean selected = _satellite.isSelected();

                    if (_map != null) {
                        if (selected) {
                            _satellite.setBackground(ImageLoader.getDrawable(_context,_widget.get("widget.map.config.icon.satellite.normal")));
                        }
                        else {
                            _satellite.setBackground(ImageLoader.getDrawable(_context,_widget.get("widget.map.config.icon.satellite.selected")));
                        }
                        _satellite.setSelected(!selected);
                        _map.setSatellite(!selected);
                    }
                }
            });
        }

        IViewCreator tButton = ViewHelper.getCreator(_vid, "btntraffic");
        if (tButton != null) {
            _traffic = (Button) tButton.getView();
            _traffic.setBackground(ImageLoader.getDrawable(_context,_widget.get("widget.map.config.icon.traffic.normal")));
            _traffic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean selected = _traffic.isSelected();
                    if (_map != null) {
                        if (selected) {
                            _traffic.setBackground(ImageLoader.getDrawable(_context, _widget.get("widget.map.config.icon.traffic.normal")));
                        }
                        else {
                            _traffic.setBackground(ImageLoader.getDrawable(_context, _widget.get("widget.map.config.icon.traffic.selected")));
                        }
                        _traffic.setSelected(!selected);
                        _map.setTraffic(!selected);
                    }
                }
            });
        }
        
        IViewCreator pButton = ViewHelper.getCreator(_vid, "slider");
        if (pButton != null) {
            _process = (SeekBar)pButton.getView();
            _process.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Fires for user drags and also when the playback tick moves the slider. In
                    // both cases the path index follows the slider and the point is redrawn.
                    _pos = seekBar.getProgress();
                    UtilsMapPath.setPos(_pos);
                    onPlayNext();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Releasing the thumb resumes ticking from the chosen point, since restartPlay
                    // sets _running to 1.
                    _pos = seekBar.getProgress();
                    UtilsMapPath.setPos(_pos);
                    restartPlay();
                }
            });
        }

        IViewCreator upButton = ViewHelper.getCreator(_vid, "backward");
        if (upButton != null) {
            _up = (Button) upButton.getView();
            _up.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the index held by UtilsMapPath is stepped here; this handler redraws
                    // nothing itself.
                    UtilsMapPath.up();
                }
            });
            _up.setBackground(ImageLoader.getDrawable(_context,_widget.get("widget.map.config.his.backward")));
        }
    
        IViewCreator downButton = ViewHelper.getCreator(_vid, "forward");
        if (downButton != null) {
            _down = (Button) downButton.getView();
            _down.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UtilsMapPath.down();
                }
            });
            _down.setBackground(ImageLoader.getDrawable(_context,_widget.get("widget.map.config.his.forward")));
        }

        IViewCreator playButton = ViewHelper.getCreator(_vid, "onplay");
        if (playButton != null) {
            _play = (Button) playButton.getView();
            _play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setRunning();
                }
            });
            // Starts with the stop icon. doRun shows the stop icon while playing and the start
            // icon while stopped.
            _play.setBackground(ImageLoader.getDrawable(_context,_widget.get("widget.map.config.his.stop")));
        }

        IViewCreator infoLabel = ViewHelper.getCreator(_vid, "info");
        if (infoLabel != null) {
            _info = (TextView) infoLabel.getView();
        }

        IViewCreator submit = ViewHelper.getCreator(_vid, "submit");
        if (submit != null) {
            _query = (Button) submit.getView();

            TimePickerView.Builder builder = new TimePickerView.Builder(this._activity, new TimePickerView.OnTimeSelectListener() {
                @Override
                public void onTimeSelect(Date date, View v) {
                    // Clears the time of day so the window starts at local midnight, and
                    // getTime()/1000 then drops the leftover milliseconds. Example: picking a day
                    // gives _bgdt at its 00:00:00 and _eddt 86400 seconds later.
                    date.setHours(0);
                    date.setMinutes(0);
                    date.setSeconds(0);
                    _bgdt = date.getTime()/1000;
                    _eddt = _bgdt + 24*60*60;
                    onQueryHis(_bgdt, _eddt);
                }

                @Override
                public void onCancel() {
                    // Cancelling before any day was ever queried leaves nothing to show, so the
                    // page is popped. After a query the current track stays.
                    if (_bgdt == 0) {
                        ControllerHelper.popControler(true);
                    }
                }
            }).setOutSideCancelable(false);

            // Only the year, month and day columns are enabled in the picker; the three time
            // columns are off.
            builder.setType(new boolean[]{
                    true, true, true, false, false, false
            });
            _pvTime = builder.build();

            _query.setText(Lang.get("lang.common.keys.hisqry"));
            _query.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    _pvTime.show();
                }
            });
        }

        IViewCreator swlist = ViewHelper.getCreator(_vid, "swlist");
        if (swlist != null) {
            _swlist = (Button) swlist.getView();
            _swlist.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only opens the list. Closing it is done from the title bar or by a
                    // successful query.
                    if (_list.getVisibility() == View.GONE)
                        _list.setVisibility(View.VISIBLE);
                }
            });
        }

        IViewCreator date = ViewHelper.getCreator(_vid, "date");
        if (date != null) {
            _date = (TextView) date.getView();
        }

        IViewCreator mapview = ViewHelper.getCreator(_vid, "mapview");
        if (mapview != null) {
            _mapview = mapview.getView();
        }
    }

    /**
     * Toggles between the two states and does nothing while no map exists. The end-of-path check
     * in the tick and onPause both rely on this toggle to stop playback.
     */
    public void setRunning() {
        if (_map != null)
            if (_running == 0) {
                _running = 1;
                doRun(true);
            } else {
                _running = 0;
                doRun(false);
            }
    }

    /**
     * Only the play button's icon and the tick scheduling change here; restartPlay and stopPlay
     * set _running themselves.
     */
    public void doRun(boolean run) {
        if (run == true) {
            _play.setBackground(ImageLoader.getDrawable(_context,_widget.get("widget.map.config.his.stop")));
            restartPlay();
        }
        else {
            _play.setBackground(ImageLoader.getDrawable(_context,_widget.get("widget.map.config.his.start")));
            stopPlay();
        }
    }

    protected void onPlayNext() {
        if (_map != null) {
            int count = UtilsMapPath.maxPos();
            // The slider maximum is set to maxPos when it is at most that value, and left alone
            // when it is already larger.
            if (_process.getMax() <= count)
                _process.setMax(count);
            // Draws the point at the current UtilsMapPath index.
            _map.onPlay();

            int time = UtilsMapPath.tdt();
            int speed = UtilsMapPath.speed();
            double mileage = UtilsMapPath.mileage();
            // A time of 0 or less clears the info line instead of formatting it.
            if (time > 0) {
                try {
                    String val = Lang.get("lang.map.history.hisfmt");
                    // When this config value is 1, the figures are converted to miles with a
                    // factor of 0.62. Example: speed 100 becomes 62.0mi/H, and mileage 12345
                    // becomes 12345*0.62/1000 = 7.65, shown as 7.7mi.
                    String value = DataHelper.getcfg("role.devrole.303624");
                    if (value.equals("1")) {
                        double milen = ((double) speed) * 0.62;
                        String smilen = String.format(Locale.getDefault(), "%.1f", milen) + "mi/H";
                        double miles = mileage * 0.62 / 1000;
                        String smiles = String.format(Locale.getDefault(), "%.1f", miles) + "mi";
                        // The language template carries the placeholders [[1]] for time, [[2]] for
                        // speed and [[3]] for distance, each replaced by plain string
                        // substitution.
                        String desc = val.replace("[[1]]", DateTime.format(time, "Y-m-d h:i:s", 0)).replace("[[2]]", smilen).replace("[[3]]", smiles);
                        _info.setText(desc);
                    }
                    else {
                        String smilen = speed + "KM/H";
                        // Example without conversion: speed 100 shows as 100KM/H, and mileage
                        // 12345 divided by 1000 shows as 12.3KM.
                        String smiles = String.format(Locale.getDefault(), "%.1f", mileage / 1000) + "KM";
                        String desc = val.replace("[[1]]", DateTime.format(time, "Y-m-d h:i:s", 0)).replace("[[2]]", smilen).replace("[[3]]", smiles);
                        _info.setText(desc);
                    }
                }
                catch (Exception exp) {
                    // Any failure while formatting is logged and leaves the previous info text in
                    // place.
                    Log.e("HistoryController", "onPlayNext: failed to format info line", exp);
                }
            }
            else _info.setText("");

        }
    }

    protected void restartPlay() {
        // Clearing pending ticks first keeps a single pending tick, so repeated calls cannot stack
        // up and speed up playback. Without a handler nothing happens.
        if (handler != null) {
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, 50);
            _running = 1;
            Log.i("lzhstopPlay", "restartPlay");
        }
    }

    protected void stopPlay() {
        // Removing the callbacks ends the tick chain until restartPlay posts it again.
        handler.removeCallbacks(runnable);
        _running = 0;
        Log.i("lzhstopPlay", "stopPlay");
    }

    public void onQueryHis(long bgdt, long eddt) {
        // hDtl hides the waiting dialog when the command finishes or fails.
        UtilsDialog.showWaiting();

        String szbgdt = String.format("%d", bgdt);
        String szeddt = String.format("%d", eddt);
        TreeNode request = new TreeNode();
        // The bgdt/eddt pair and the bgsdt/edsdt pair carry the same decimal epoch-second strings.
        request.set("tid", UtilsField.tid());
        request.set("bgdt", "" + szbgdt);
        request.set("eddt", "" + szeddt);
        request.set("bgsdt", "" + szbgdt);
        request.set("edsdt", "" + szeddt);

        // The slot ties the reply to hDtl, and finishExecute deletes it again.
        _slot = CmdHelper.getSlot(hDtl, true);

        // Clearing the shared rows node and pointing the path at it makes playback show an empty
        // track while the query is in flight.
        TreeNode response = UtilsApp.gsSwap().node("rows");
        response.clear();
        UtilsMapPath.setPath(UtilsApp.gsSwap().node("rows"));
        Command.send("901011", request, request, 0, _slot, _vid);
    }

    /**
     * Reply handler for the query command. Its view work is posted to the UI thread rather than
     * done in the callback.
     */
    IAction.Delegate hDtl = new IAction.Delegate() {
        @Override
        public void beginExecute(int status, TreeNode msg) {
        }

        @Override
        public void endExecute(int status, TreeNode msg) {

        }

        @Override
        public void exceptinExecute(int status, TreeNode msg) {
            // A failed command only removes the waiting dialog; the empty path set in onQueryHis
            // stays.
            UtilsDialog.hideWaiting();
        }

        @Override
        public void finishExecute(final int status, final TreeNode msg) {
            UtilsDialog.hideWaiting();
            CmdHelper.delSlot(_slot);

            // A nonzero status raises no alert; only the dialog is hidden.
            if (status == 0) {
                MainActivity.runUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TreeNode rows = msg.node("body.rows");
                        // A track needs at least two rows. A single row is treated like an empty
                        // result and only raises the alert.
                        if (rows.size() > 1) {
                            if (_list != null)
                                _list.setVisibility(View.GONE);
                            // Path and index are reset before the UI work below so that the first
                            // tick starts from point 0.
                            UtilsMapPath.setPath(rows);
                            UtilsMapPath.setRunning(2);
                            UtilsMapPath.setPos(0);
                            _activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Order matters here. Progress is zeroed and the map is
                                    // switched to mode 2 before doRun starts ticking, and the
                                    // slider maximum is then set from the new path.
                                    _process.setProgress(0);
                                    _map.setMode(2);
                                    doRun(true);
                                    _process.setMax(UtilsMapPath.maxPos());
                                    // The date label shows the picked day from _bgdt, which the
                                    // picker set before the query.
                                    _date.setText(DateTime.format(_bgdt, "Y-m-d", 0));
                                }
                            });
                        }
                        else {
                            UtilsDialog.showAlert("lang.device.alert.901011_empty", null);
                        }
                    }
                });
            }
        }
    };

    /**
     * Playback state saved by onPause. onResume reads it to decide whether to show the stop icon
     * again.
     */
    int _lastst = 0;
    /**
     * Bound to the main looper, so each tick runs on the UI thread, where it updates the slider
     * and info text.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Playback tick: advance one point, then draw it (the last one too). It reschedules itself every 100 ms while
     * this page is shown, idling when _running is 0.
     */
    protected Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (_running > 0) {
                UtilsMapPath.next();
                _pos = UtilsMapPath.pos();
                onPlayNext();
                _process.setProgress(_pos);
                // Reaching maxPos (once its point is drawn) toggles playback off, which also
                // removes pending callbacks. The return keeps this tick from posting itself again.
                if (_pos >= UtilsMapPath.maxPos()) {
                    // end of path reached: stop and don't reschedule
                    setRunning();
                    return;
                }
            }
            handler.postDelayed(this,  100);

        }
    };

    private void initTitleView() {
        Rect prect = new Rect();

        // The title height is the larger of the resource dimension and the configured dip height
        // converted to pixels.
        int h1 = (int) getResources().getDimension(R.dimen.fragment_title_head);
        if (_vcfg.has("titlebar.layout.height")) {
            int h2 = DensityUtil.dip2px(getContext(), _vcfg.getInt("titlebar.layout.height"));
            if (h2 > h1)
                h1 = h2;
        }

        RelativeLayout.LayoutParams headvLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        // In full-screen mode the title bar also covers the status bar, so its height adds _sttop.
        // Example: a 144 px title with a 72 px status bar becomes 216 px tall. The rect passed to
        // initView keeps the plain title height h1.
        if (ScreenUtil.showFullScreen()) {
            headvLayoutParams.leftMargin = 0;
            headvLayoutParams.topMargin = 0;
            headvLayoutParams.width = ConfigActivity._width;
            headvLayoutParams.height = h1+ConfigActivity._sttop;
        } else {
            headvLayoutParams.leftMargin = 0;
            headvLayoutParams.topMargin = 0;
            headvLayoutParams.width = ConfigActivity._width;
            headvLayoutParams.height = h1;
        }
        _titleView.setLayoutParams(headvLayoutParams);


        prect.left = 0;
        prect.top = 0;
        prect.right = ConfigActivity._width;
        prect.bottom = h1;
        _titleView.initView(prect);
        _titleView.setCommonTitle(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE);
        _titleView.setConfig(this, _vcfg);

        _titleView.setBtnLeftOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In list mode, back first reopens a hidden list and only leaves the page when the
                // list is already showing.
                if (_vcfg.get("mode").equals("list")) {
                    if (_list.getVisibility() == View.VISIBLE)
                        ControllerHelper.finishControler(_activity);
                    else _list.setVisibility(View.VISIBLE);
                }
                else ControllerHelper.finishControler(_activity);
            }
        });

        _titleView.setBtnRightOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The right button toggles the list, and hiding it also opens the date picker so a
                // new day can be chosen.
                if (_list != null && mode.equals("list")) {
                    if (_list.getVisibility() == View.GONE)
                        _list.setVisibility(View.VISIBLE);
                    else {
                        _list.setVisibility(View.GONE);
                        if (_pvTime != null)
                            _pvTime.show();
                    }
                }
            }
        });

        RelativeLayout.LayoutParams baseView = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        // Only full-screen pages whose full setting is not 1 are pushed below the status bar and
        // shortened by its height. Otherwise the map area fills the whole app height.
        if (ScreenUtil.showFullScreen()) {
            if ((_vcfg.get("full").equals("1") == false)) {
                baseView.leftMargin = 0;
                baseView.topMargin = ConfigActivity._sttop;
                baseView.width = ConfigActivity._width;
                baseView.height = _activity._app_height-ConfigActivity._sttop;
            }
            else {
                baseView.leftMargin = 0;
                baseView.topMargin = 0;
                baseView.width = ConfigActivity._width;
                baseView.height = _activity._app_height;
            }
        }
        else {
            baseView.leftMargin = 0;
            baseView.topMargin = 0;
            baseView.width = ConfigActivity._width;
            baseView.height = _activity._app_height;
        }

        // _iw and _ih take the real pixel size, while _vw and _vh take the width and height from
        // the widget config node.
        _layout._iw = baseView.width;
        _layout._ih = baseView.height;
        TreeNode node = _widget.node("widget.map.mapHistoryList");
        _layout._vw = node.getInt("width");
        _layout._vh = node.getInt("height");

        _layout.setLayoutParams(baseView);
        prect.set(0, 0, baseView.width, baseView.height);
        // initView and refreshData use this tree's id _vid to reach the page's controls.
        _vid = ViewHelper.create(_widget, node, _layout, prect);
        ViewHelper.setTrans(_vid, _trans);

        ///////////////////////list////////////////////////
        RelativeLayout.LayoutParams listView = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        listView.leftMargin = 0;
        // The list starts below the status bar and the title in either screen mode. Example: app
        // height 2000, _sttop 72 and h1 144 give top 216 and height 1784.
        listView.topMargin = ConfigActivity._sttop+h1;
        listView.width = ConfigActivity._width;
        listView.height = _activity._app_height-ConfigActivity._sttop-h1;

        _list._iw = listView.width;
        _list._ih = listView.height;
        node = _widget.node("widget.map.historyListView");
        _list._vw = node.getInt("width");
        _list._vh = node.getInt("height");
        _list.setLayoutParams(listView);

        prect.set(0, 0, listView.width, listView.height);

        _lstvid = ViewHelper.create(_widget, node, _list, prect);

        ViewHelper.setTrans(_lstvid, _trans);
        // The list view is built on the widget tree whose id is _lstvid and is given this
        // controller.
        _listview = new HistoryListView(getContext(), _widget, node, this);
        _listview.initView(_lstvid, _list);
    }

    @Override
    public void refreshData(int style, final TreeNode notify) {
        // Nothing is refreshed without a current device and a title. The update itself is posted
        // to the UI thread and reads the device again there.
        if (UtilsField.curdev() != null && _title != null) {
            ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TreeNode update = UtilsField.curdev();
                    ViewHelper.updateField(_vid, update);
                    if (_titleView != null)
                        _titleView.refreshData(update);
                }
            });
        }
    }

    String mode;
    @Override
    public void viewDidLoad() {
        // Registered here and unregistered in viewDidDisappear, so notifications reach onNotify
        // while the page is loaded.
        ControllerHelper.regNotify(this);

        _vcfg = _widget.node("widget.map.mapHistoryList");
        findView();
        initTitleView();
        initView();

        // The map is built inside the view initView found as mapview. Mode 2 is the same mode a
        // successful query sets again.
        _map = MapUtils.getMapView(_widget, UtilsField.getMapType(), _mapview);
        _map.onCreate(_activity._savedInstanceState);
        _map.setMode(2);
    }

    HistoryListView _listview;
    TimePickerView _pvTime;
    @Override
    public void viewDidAppear() {
        if (_vcfg!= null) {
            if (_vcfg.get("mode").equals("list")) {
                if (_listview != null)
                    _listview.viewDidAppear();
            }
            else {
                // Outside list mode, the date picker opens by itself on the first appearance only,
                // and only if initView created it.
                if (_init == 0) {
                    if (_pvTime != null) {
                        _init = 1;
                        _pvTime.show();
                    }
                }
            }
        }
    }

    @Override
    public void viewDidDisappear() {
        ControllerHelper.unregNotify(this);
        if (_listview != null)
            _listview.viewDidDisappear();
    }

    @Override
    public boolean popController() {
        // Back is consumed only to reopen a hidden list in list mode. Returning false leaves the
        // back press to the caller.
        if (mode.equals("list") && _list != null && _list.getVisibility() == View.GONE) {
            _list.setVisibility(View.VISIBLE);
            return true;
        }
        else return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

    }

    public View _mapview;
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (_map != null)
            _map.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        if (_map != null) {
            // restartPlay sets _running to 1 on its own, so ticking resumes on every resume.
            // _lastst only decides whether doRun also restores the stop icon.
            _map.onResume();
            if (_lastst > 0)
                doRun(true);
            restartPlay();
        }
    }

    @Override
    public void onPause() {
        if (_map != null)
            _map.onPause();
        // Playback is stopped through setRunning so the icon changes too, and the prior state is
        // kept in _lastst for onResume.
        if (_running > 0) {
            _lastst = _running;
            setRunning();
        }
    }

    @Override
    public void onDestroy() {
        if (_map != null)
            _map.onDestroy();
    }

    @Override
    public void onNotify(TreeNode node, TreeNode note) {
        // Notifications are handed only to the list view; the map page itself ignores them.
        if (_listview != null)
            _listview.onNotify(node, note);
    }
}
