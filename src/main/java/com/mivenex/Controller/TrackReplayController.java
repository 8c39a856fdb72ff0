/*
 * Drives a trip-replay screen with three parts: a calendar labelled with daily mileage, a list of
 * the chosen day's trips, and a map that replays one trip's track with a slider, play/stop and
 * step buttons. viewDidLoad builds the widgets and asks for the current month's daily totals.
 * Replies come back through onNotify and are routed by their sys_head.code to setDaily (calendar
 * labels) or setData (trip list). Picking a day calls loadList, and tapping a trip calls
 * onQueryHis, whose reply in hDtl hands the points to UtilsMapPath and starts playback. Playback
 * is a Runnable on a main-looper Handler that advances UtilsMapPath every 100 ms and mirrors its
 * position into the static _pos, the slider and the info text.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.haibin.calendarview.CalendarView;
import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.Command;
import com.mivenex.Cmd.IAction;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMapPath;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.export.UtilsDialog;
import com.mivenex.jbs.R;
import com.mivenex.map.IMap;
import com.mivenex.map.MapUtils;
import com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class TrackReplayController extends ConfigController {
    protected Button _satellite,_traffic;//卫星地图,交通地图
    protected View _list_layout;
    protected IMap _map;//地图
    protected Button _up,_down,_play, _query;//上一段，下一段,回放，查询
    protected TextView _info, _date;
    protected SeekBar _process;
    public View _mapview;
    /**
     * _running is 1 while the replay Runnable should advance and 0 when stopped. Being static, it
     * and _pos are shared by every instance of this controller.
     */
    protected static int _running = 0;//当前正在运行runid
    protected static int _pos = 0;
    protected static int _count = 0;
    protected PullLoadMoreRecyclerView _listView;
    protected RecyclerViewAdapter _adapter;
    /**
     * _tripRows holds the selected day's trip rows keyed by row key. _tripCalc holds the calendar
     * labels under calc_days (per day) and calc_mons (per month).
     */
    protected TreeNode _tripRows, _tripCalc;
    String mode;
    public long queryTime = 0L;
    public boolean updated = false;

    @Override
    public String getName() {
        return this.getClass().getSimpleName();
    }

    public TrackReplayController(Context context){
        super(context);
        _context = context;
        _trans = "cache_triplist";
        // Both nodes come from UtilsApp.gsTrans(): trip rows under cache_triplist and calendar
        // labels under cache_triplist_calc. onBindViewHolder builds each cell's binding path from
        // the same _trans prefix.
        _tripRows = UtilsApp.gsTrans().node(_trans);
        _tripCalc = UtilsApp.gsTrans().node(_trans + "_calc");
    }

    @Override
    public void onResize() {
        onResizeView(0);
        setBackground("form");
        ViewHelper.onResize(_vid);
    }

    protected void checkView(){
        // Returns when loadView(0) gives non-zero or when the loaded rect fits within playout.
        // Otherwise the layout takes playout's width and the rect height plus half that width,
        // e.g. width 1080 and rect height 2000 give 2540.
        if (0 != loadView(0) || _lrect.height() <= playout.height){
            return;
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.leftMargin = 0;
        params.topMargin = 0;
        params.width = playout.width;
        params.height = _lrect.height() + params.width/2;
        _layout.setLayoutParams(params);
    }

    @Override
    public void viewDidLoad() {
        findView();
        checkView();
        initTitleView();
        setBackground("form");
        initView();
        setTouchBack(_layout, true);
        _layout.setClickable(true);
        _drole = UtilsField.roleid();
        // Day labels are cleared before the month query so totals from an earlier visit are not
        // drawn; setDaily refills them when the daycode reply arrives.
        _tripCalc.node("calc_days").clear();
        Calendar calendar = Calendar.getInstance();//获取当前时间
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // _tsel starts as the current moment in seconds, and the first query is for its month in
        // Ym form; onCalendarSelect later sets it to the start of the selected day.
        _tsel = System.currentTimeMillis()/1000;
        onQueryDays(DateTime.format(_tsel,"Ym",0));
    }

    protected void initTitleView() {
        _titleView.setCommonTitle(0, 0, 0+8, 0);
        _titleView.setBtnLeftOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLeftClick();
            }
        });
    }

    /**
     * Back from the title bar. With an onback view present (_backbtn) it finishes the controller
     * at once. Otherwise it first returns from the map to the list and hides the map toggles, and
     * it leaves only if the list is already showing.
     */
    private void onLeftClick() {
        if (_backbtn) {
            ControllerHelper.finishControler(_activity);
        }else if (_list_layout.getVisibility() == View.GONE) {
            _list_layout.setVisibility(View.VISIBLE);
            if (_satellite != null)
                _satellite.setVisibility(View.GONE);
            if (_traffic != null)
                _traffic.setVisibility(View.GONE);
        }else {
            ControllerHelper.finishControler(_activity);
        }
    }
    @Override
    public boolean popController() {
        if (_list_layout != null && _list_layout.getVisibility() == View.GONE) {
            _list_layout.setVisibility(View.VISIBLE);
            if (_satellite != null)
                _satellite.setVisibility(View.GONE);
            if (_traffic != null)
                _traffic.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /**
     * Set in initView when the layout defines an onback view; onLeftClick then finishes at once
     * instead of first returning to the list.
     */
    boolean _backbtn = false;
    /**
     * Looks up each widget by name in view _vid and wires it only if the layout defines it, so
     * fields whose widget is absent stay null.
     */
    public void initView(){
        IViewCreator viewCreator = ViewHelper.getCreator(_vid, "list_layout");
        if (viewCreator != null) {
            _list_layout = viewCreator.getView();
        }
        viewCreator = ViewHelper.getCreator(_vid, "listview");
        if (viewCreator != null) {
            _listView = (PullLoadMoreRecyclerView) viewCreator.getView();
            if (_listView != null) {
                _adapter = new RecyclerViewAdapter(_context);
                _listView.setAdapter(_adapter);
                _listView.setPullRefreshEnable(false);
                _listView.setPushRefreshEnable(false);
            }
        }

        viewCreator = ViewHelper.getCreator(_vid, "btnsatellite");
        if (viewCreator != null) {
            _satellite = (Button) viewCreator.getView();
            _satellite.setBackground(ImageLoader.getDrawable(_context, _widget.get("widget.map.config.icon.satellite.normal")));
            _satellite.setVisibility(View.GONE);
            _satellite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The button's selected state records whether satellite mode is on. The icon,
                    // the flag and the map are flipped together, and nothing changes while _map is
                    // null.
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
        viewCreator = ViewHelper.getCreator(_vid, "btntraffic");
        if (viewCreator != null) {
            _traffic = (Button) viewCreator.getView();
            _traffic.setBackground(ImageLoader.getDrawable(_context, _widget.get("widget.map.config.icon.traffic.normal")));
            _traffic.setVisibility(View.GONE);
            _traffic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same toggle scheme as the satellite button, driving _map.setTraffic instead.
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

        viewCreator = ViewHelper.getCreator(_vid, "slider");
        if (viewCreator != null) {
            _process = (SeekBar) viewCreator.getView();
            // The slider starts empty; onPlayNext and hDtl raise its max to UtilsMapPath.maxPos()
            // once a path is loaded.
            _process.setMax(0);
            _process.setMin(0);
            _process.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    // Runs for drags and also for the Runnable's setProgress calls, since the
                    // fromUser flag b is not checked. Either way the path position follows the
                    // slider, and the map and info text are redrawn.
                    _pos = seekBar.getProgress();
                    UtilsMapPath.setPos(_pos);
                    onPlayNext();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Releasing the slider resumes playback from the new position through
                    // restartPlay, which sets _running to 1 even if playback was stopped before
                    // the drag.
                    _pos = seekBar.getProgress();
                    UtilsMapPath.setPos(_pos);
                    restartPlay();
                }
            });
        }
        viewCreator = ViewHelper.getCreator(_vid, "backward");
        if (viewCreator != null) {
            _up = (Button) viewCreator.getView();
            _up.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The backward button calls UtilsMapPath.down() and the forward button
                    // UtilsMapPath.up(); neither updates _pos or the slider here.
                    UtilsMapPath.down();
                }
            });
            _up.setBackground(ImageLoader.getDrawable(_context, _widget.get("widget.map.config.his.backward")));
        }
        viewCreator = ViewHelper.getCreator(_vid, "forward");
        if (viewCreator != null) {
            _down = (Button) viewCreator.getView();
            _down.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UtilsMapPath.up();
                }
            });
            _down.setBackground(ImageLoader.getDrawable(_context, _widget.get("widget.map.config.his.forward")));
        }
        viewCreator = ViewHelper.getCreator(_vid, "onback");
        if (viewCreator != null) {
            View onbackview = viewCreator.getView();
            if (onbackview != null) {
                _backbtn = true;
                onbackview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only reveals the list; leaving the screen is handled by onLeftClick.
                        _list_layout.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
        viewCreator = ViewHelper.getCreator(_vid, "onplay");
        if (viewCreator != null) {
            _play = (Button) viewCreator.getView();
            _play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Play toggles _running through setRunning. The button starts with the stop
                    // image.
                    setRunning();
                }
            });
            _play.setBackground(ImageLoader.getDrawable(_context, _widget.get("widget.map.config.his.stop")));
        }
        viewCreator = ViewHelper.getCreator(_vid, "info");
        if (viewCreator != null) {
            _info = (TextView) viewCreator.getView();
        }
        viewCreator = ViewHelper.getCreator(_vid, "calendar");
        if (viewCreator != null) {
            // The calendar widget's layout becomes _layout, which release later empties.
            _layout = (MyRelativeLayout) viewCreator.getLayout();
            _calendar = (CalendarView) viewCreator.getView();
            // The week and month pagers are given _tripCalc, the node that setDaily fills with day
            // and month mileage labels.
            _calendar.getWeekViewPager().setTrans(_tripCalc);
            _calendar.getMonthViewPager().setTrans(_tripCalc);
            long now = System.currentTimeMillis();
            // start and end of the selectable date range: the last 184 days
            String sbgdt = DateTime.format(now - 1000L * 3600 * 24 * 184, "YMd", 0);
            String seddt = DateTime.format(now, "YMd", 0);
            // DateTime's YMd output is split by position into four year digits, two month digits
            // and two day digits.
            _calendar.setRange(Integer.parseInt(sbgdt.substring(0, 4)),
                    Integer.parseInt(sbgdt.substring(4, 6)),
                    Integer.parseInt(sbgdt.substring(6, 8)),
                    Integer.parseInt(seddt.substring(0, 4)),
                    Integer.parseInt(seddt.substring(4, 6)),
                    Integer.parseInt(seddt.substring(6, 8)));
            _calendar.setOnCalendarSelectListener(new com.haibin.calendarview.CalendarView.OnCalendarSelectListener() {

                @Override
                public void onCalendarOutOfRange(com.haibin.calendarview.Calendar calendar) {

                }

                @Override
                public void onCalendarSelect(com.haibin.calendarview.Calendar calendar, boolean isClick) {
                    Calendar c = Calendar.getInstance();//获取当前时间
                    // java.util.Calendar months are 0-based, hence the minus one. The milliseconds
                    // left over from getInstance are dropped by the division, so _tsel is the
                    // selected day's local midnight in epoch seconds.
                    c.set(calendar.getYear(), calendar.getMonth() - 1, calendar.getDay(), 0, 0, 0);
                    _tsel = c.getTimeInMillis() / 1000;
                    TreeNode field = new TreeNode();//控件字段值,
                    ViewHelper.setField(_vid, field);
                    // The day window is written back into the bgdt and eddt form fields so the
                    // query button can reuse it; eddt is 86400 seconds after bgdt.
                    field.set("bgdt", "" + _tsel);
                    field.set("eddt", "" + (_tsel + 3600 * 24));
                    ViewHelper.updateField(_vid, field);
                    // The map toggles are hidden, and the day's trips are requested; setData fills
                    // the list when the txncode reply arrives.
                    if (_traffic != null){
                        _traffic.setVisibility(View.GONE);
                    }
                    if (_satellite != null){
                        _satellite.setVisibility(View.GONE);
                    }
                    loadList(_tsel, _tsel + 3600 * 24);
                    if (_date != null) {
                        _date.setText(DateTime.format(_tsel, "Y-m-d", 0));
                    }
                }
            });
            _calendar.setOnMonthChangeListener(new com.haibin.calendarview.CalendarView.OnMonthChangeListener() {
                @Override
                public void onMonthChange(int year, int month) {
                    // Zero-pads the month so onQueryDays gets six digits: month 4 becomes 04 after
                    // the four-digit year.
                    onQueryDays(String.format("%04d%02d", year, month));
                }
            });

        }

        viewCreator = ViewHelper.getCreator(_vid, "month_pre");
        if (viewCreator != null) {
            _img_pre = (ImageView) viewCreator.getView();
            _img_pre.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The arrows only page the calendar, and do nothing before it exists.
                    if (_calendar != null){
                        _calendar.scrollToPre();
                    }
                }
            });
        }
        viewCreator = ViewHelper.getCreator(_vid, "month_next");
        if (viewCreator != null) {
            _img_next = (ImageView) viewCreator.getView();
            _img_next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (_calendar != null){
                        _calendar.scrollToNext();
                    }
                }
            });
        }

        viewCreator = ViewHelper.getCreator(_vid, "query");
        if (viewCreator != null) {
            _query = (Button) viewCreator.getView();
            _query.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Query reads the bgdt and eddt fields, which onCalendarSelect fills with the
                    // selected day's window, and replays that whole window as one track.
                    TreeNode field = new TreeNode();//控件字段值,
                    ViewHelper.setField(_vid, field);
                    onQueryHis(field.getLong("bgdt"), field.getLong("eddt"));
                }
            });
        }
        viewCreator = ViewHelper.getCreator(_vid, "date");
        if (viewCreator != null) {
            _date = (TextView) viewCreator.getView();
        }
        viewCreator = ViewHelper.getCreator(_vid, "mapview");
        if (viewCreator != null) {
            _mapview = viewCreator.getView();
            // The map type comes from UtilsField.getMapType(). onCreate receives the activity's
            // saved state, and mode 2 is the same mode hDtl sets before a replay.
            _map = MapUtils.getMapView(_widget, UtilsField.getMapType(), _mapview);
            _map.onCreate(_activity._savedInstanceState);
            _map.setMode(2);
        }
        // With showmap set to 1, the screen opens on the map and the list stays hidden until back
        // or the onback view reveals it.
        if (_vcfg.get("showmap").equals("1") && _list_layout != null) {
            _list_layout.setVisibility(View.GONE);
        }
    }
    CalendarView _calendar;
    /**
     * Turns the daycode reply into calendar labels. Each row's miles, integer-divided by 1000, is
     * stored under its txndate in calc_days, so 12500 becomes 12 plus the km unit. The month label
     * sums all rows and is keyed by the first six characters of the last row's txndate, which
     * assumes the rows share one month; with no rows, no month label is written.
     */
    private void setDaily(TreeNode inf) {
        TreeNode calcDays = _tripCalc.node("calc_days");
        TreeNode rows = inf.node("rows");
        TreeNode pi = null;
        long vm = 0;
        for (String p : rows.enumerator(-1)) {
            pi = rows.node(p);
            pi.get("txndate");
            vm += pi.getLong("miles");
            calcDays.set(pi.get("txndate"), pi.getLong("miles")/1000 + Lang.get("lang.common.unit.km"));
        }
        if (pi != null) {
            _tripCalc.node("calc_mons").set(pi.get("txndate").substring(0, 6), vm / 1000 + Lang.get("lang.common.unit.km"));
        }
        // update redraws the pagers so the new labels appear.
        if (_calendar != null) {
            _calendar.update();
        }
        if (_satellite != null){
            _satellite.setVisibility(View.GONE);
        }
        if (_traffic != null){
            _traffic.setVisibility(View.GONE);
        }
    }

    /**
     * Asks for one row per day of a month given as six digits. The range month+00 to month+31
     * covers every day whatever the month's length, and page size 31 fits the longest month.
     * Nothing is sent when dayqry is not configured; the reply arrives through onNotify as
     * daycode.
     */
    private void onQueryDays(String month) {
        String txn = _vcfg.get("dayqry");
        if (!txn.isEmpty()) {
            UtilsApp.gsSwap().set("history.bgdt", month + "00");
            UtilsApp.gsSwap().set("history.eddt", month + "31");
            UtilsApp.gsSwap().set("history.page_size", "31");
            CmdHelper.ctrlAction(_widget, txn, _vid, "");
        }
    }
    /**
     * Flips _running and starts or stops playback; it is ignored until the map exists. The
     * Runnable calls it at the end of the path, where _running is 1, so playback stops there.
     */
    public void setRunning() {
        if (_map == null) {
            return;
        }
        if (_running == 0) {
            _running = 1;
            doRun(true);
        } else {
            _running = 0;
            doRun(false);
        }
    }
    /**
     * The icon shows the stop image while playing and the start image when stopped.
     */
    public void doRun(boolean start) {
        if (start) {
            _play.setBackground(ImageLoader.getDrawable(_context, _widget.get("widget.map.config.his.stop")));
            restartPlay();
        } else {
            _play.setBackground(ImageLoader.getDrawable(_context, _widget.get("widget.map.config.his.start")));
            stopPlay();
        }
    }
    /**
     * Redraws the map at UtilsMapPath's current point and fills lang.map.history.hisfmt: [[1]]
     * with the time, [[2]] with the speed and [[3]] with the mileage. The slider max only grows
     * here, up to maxPos. With role.devrole.303624 set to 1, values are converted to miles with
     * the factor 0.62: speed 100 gives 62.0mi/H and mileage 12000 gives 7.4mi. Otherwise the same
     * values show as 100KM/H and 12.0KM.
     */
    protected void onPlayNext() {
        if (_map == null) {
            return;
        }
        int pmax = UtilsMapPath.maxPos();
        if (_process.getMax() <= pmax) {
            _process.setMax(pmax);
        }
        _map.onPlay();
        int myt = UtilsMapPath.tdt();
        int sp = UtilsMapPath.speed();
        double mileage = UtilsMapPath.mileage();
        // A time of zero or less means there is no current point, so the info text is cleared. An
        // exception while formatting leaves the previous text in place.
        if (myt > 0) {
            try {
                String info = Lang.get("lang.map.history.hisfmt");
                if (DataHelper.getcfg("role.devrole.303624").equals("1")) {
                    info = info.replace("[[1]]", DateTime.format(myt, "Y-m-d h:i:s", 0))
                            .replace("[[2]]", String.format(Locale.getDefault(), "%.1f", sp * 0.62) + "mi/H")
                            .replace("[[3]]", String.format(Locale.getDefault(), "%.1f", mileage * 0.62 / 1000) + "mi");
                    if (_info != null) {
                        _info.setText(info);
                    }
                } else {
                    info = info.replace("[[1]]", DateTime.format(myt, "Y-m-d h:i:s", 0))
                            .replace("[[2]]", sp + "KM/H")
                            .replace("[[3]]", String.format(Locale.getDefault(), "%.1f", mileage / 1000) + "KM");
                    if (_info != null) {
                        _info.setText(info);
                    }
                }
            } catch (Exception e) {
            }
        } else {
            if (_info != null) {
                _info.setText("");
            }
        }
    }
    /**
     * Bound to the main looper so the Runnable can update views directly.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());
    // advances the playback every 100 ms; stops at the end of the path
    protected Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // While _running is 0 the Runnable only reposts itself; stopPlay removes it so no loop
            // remains. Reaching maxPos calls setRunning, which stops playback, and the return
            // skips the repost.
            if (_running > 0) {
                UtilsMapPath.next();
                _pos = UtilsMapPath.pos();
                onPlayNext();
                _process.setProgress(_pos);
                if (_pos >= UtilsMapPath.maxPos()) {
                    setRunning();
                    return;
                }
            }
            handler.postDelayed(this, 100);
        }
    };
    /**
     * Pending callbacks are removed first so only one replay loop is queued. The first step
     * follows after 50 ms, then each step after 100 ms.
     */
    protected void restartPlay() {
        if (handler != null) {
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, 50);
            _running = 1;
            Log.i("dbgstopPlay", "restartPlay");
        }
    }
    /**
     * Also called from onDestroy, so no further step is posted to the main looper once the
     * controller is destroyed.
     */
    protected void stopPlay() {
        handler.removeCallbacks(runnable);
        _running = 0;
        Log.i("dbgstopPlay", "stopPlay");
    }



    long _tsel = 0l;
    /**
     * Passes the window to the tripqry action through the gsSwap keys history.bgdt and
     * history.eddt, overwriting what onQueryDays put there. The trips come back as txncode
     * notifications.
     */
    public void loadList(long bgdt, long eddt) {
        String code = _vcfg.get("tripqry");
        UtilsApp.gsSwap().set("history.bgdt", bgdt + "");
        UtilsApp.gsSwap().set("history.eddt", eddt + "");
        CmdHelper.ctrlAction(_widget, code, _vid, "");
    }

    /**
     * Requests the track points of one time window with command 901011 for the current tid,
     * sending the same values as bgdt/eddt and as bgsdt/edsdt. The reply goes to hDtl through
     * _slot, and hDtl hides the waiting dialog shown here.
     */
    public void onQueryHis(long bgdt,
                        long eddt) {
        UtilsDialog.showWaiting();
        String sbgdt = String.format("%d", bgdt);
        String seddt = String.format("%d", eddt);
        TreeNode field = new TreeNode();//控件字段值,
        field.set("tid", UtilsField.tid());
        field.set("bgdt", "" + sbgdt);
        field.set("eddt", "" + seddt);
        field.set("bgsdt", "" + sbgdt);
        field.set("edsdt", "" + seddt);
        // setData, hDtl and DeleteDelegate each release _slot with delSlot when they finish.
        _slot = CmdHelper.getSlot(hDtl, true);
        // The swap rows are cleared and handed to UtilsMapPath first, so the previous track is
        // dropped before the reply arrives.
        UtilsApp.gsSwap().node("rows").clear();
        UtilsMapPath.setPath(UtilsApp.gsSwap().node("rows"));
        Command.send("901011", field, field, 0, _slot, _vid);
    }


    // 刷新数据
    @Override
    public void refreshData(int vid, TreeNode req){
    }

    protected void release(){
        // A _vid of -1 means the views were already released, so a second call does nothing.
        if (_vid == -1){
            return;
        }
        _layout.removeAllViews();
        ViewHelper.release(_vid);
        _vid = -1;
    }

    @Override
    public void onDestroy() {
        stopPlay();
    }

    @Override
    public void viewDidAppear(){
        super.viewDidAppear();
        // Registration here and unregistration in viewDidDisappear pair up, so onNotify is
        // attached only between appear and disappear.
        ControllerHelper.regNotify(this);
    }

    @Override
    public void viewDidDisappear(){
        super.viewDidDisappear();
        ControllerHelper.unregNotify(this);
    }
    @Override
    public void onNotify(TreeNode item, final TreeNode keys) {
        final TreeNode body = keys.node("body");
        String code = keys.get("sys_head.code");
        if (code.equals(_vcfg.get("txncode"))) {
            MainActivity.runUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e("dbgtrack", body.node("rows").size() + "");
                    setData(keys);
                }
            });
        }else if (code.equals(_vcfg.get("daycode"))) {
            MainActivity.runUiThread(new Runnable() {
                @Override
                public void run() {
                    setDaily(body);
                }
            });
        }else if (code.equals(_vcfg.get("delcode"))) {
            
        }
    }

    /**
     * Replaces _tripRows with the reply's body.rows and rebuilds _list from their keys in
     * enumeration order. times is set to edsdt minus bgsdt when either stamp is positive. avgspd
     * is trip/times*3600 when both are positive, else 0, so trip 15 over times 1800 gives about
     * 30.
     */
    private void setData(TreeNode node) {
        UtilsDialog.hideWaiting();
        CmdHelper.delSlot(_slot);
        _list.clear();
        _tripRows.clear();
        _tripRows.replace(node.node("body.rows"));
        for (String p : _tripRows.enumerator(-1)) {
            TreeNode ni = _tripRows.node(p);
            if (ni.getLong("bgsdt") > 0 || ni.getLong("edsdt") > 0) {
                ni.set("times", "" + (ni.getLong("edsdt") - ni.getLong("bgsdt")));
            }
            if (ni.getLong("trip") > 0 && ni.getLong("times") > 0) {
                ni.set("avgspd", "" +  ni.getFloat("trip") / ni.getLong("times") * 60 * 60);
            } else {
                ni.set("avgspd", "0");
            }
            _list.add(p);
        }
        MainActivity.runUiThread(new Runnable() {
            @Override
            public void run() {
                // The adapter copies _list into its own dataList and redraws every row.
                _adapter.addAllData(_list);
            }
        });
    }
    /**
     * Row keys into _tripRows, in list order.
     */
    private List<String> _list = new ArrayList<>();
    /**
     * Remembers a list index at construction. On id 0 it removes that key from _list and refreshes
     * the adapter. Both finishExecute and exceptinExecute close the waiting dialog.
     */
    class DeleteDelegate implements IAction.Delegate {
        int _pos = 0;
        public DeleteDelegate(int p){
            _pos = p;
        }

        @Override
        public void beginExecute(int id, TreeNode req){
        }
        @Override
        public void finishExecute(int id, TreeNode rsp){
            UtilsDialog.hideWaiting();
            CmdHelper.delSlot(_slot);
            if (id == 0){
                _list.remove(_pos);
                MainActivity.runUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _adapter.notifyDataSetChanged();
                    }
                });
            }
        }
        @Override
        public void endExecute(int id, TreeNode req){
        }
        @Override
        public void exceptinExecute(int id, TreeNode req){
            UtilsDialog.hideWaiting();
        }
    }

    private ImageView _img_pre;
    private ImageView _img_next;
    /**
     * Delegate for the 901011 slot. On id 0 it replays only tracks with more than one point; with
     * fewer it shows the 901011_empty alert.
     */
    IAction.Delegate hDtl = new IAction.Delegate() {
        @Override
        public void beginExecute(int id, TreeNode req) {

        }

        @Override
        public void finishExecute(int id, final TreeNode msg) {
            UtilsDialog.hideWaiting();
            CmdHelper.delSlot(_slot);
            if (id == 0) {
                MainActivity.runUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TreeNode rows = msg.node("body.rows");
                        // A replayable track switches the screen to the map. The list is hidden,
                        // the toggles are shown, the points become UtilsMapPath's path at position
                        // 0, and playback starts, with the slider max set from maxPos after doRun.
                        if (rows.size() > 1) {
                            if (_list_layout != null) {
                                _list_layout.setVisibility(View.GONE);
                                if (_satellite != null)
                                    _satellite.setVisibility(View.VISIBLE);
                                if (_traffic != null)
                                    _traffic.setVisibility(View.VISIBLE);
                            }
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
                                }
                            });
                        } else {
                            UtilsDialog.showAlert("lang.device.alert.901011_empty", null);
                        }
                    }
                });
            }

        }

        @Override
        public void endExecute(int id, TreeNode req) {

        }

        @Override
        public void exceptinExecute(int id, TreeNode req) {
            UtilsDialog.hideWaiting();
        }
    };
    /**
     * A tap replays the window between the bound row's bgtdt and edtdt. row is set in
     * onBindViewHolder, so the listener uses the row the cell currently shows.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public MyRelativeLayout layout;
        public int vid = -1;
        public TreeNode row;
        public View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onQueryHis(row.getLong("bgtdt"), row.getLong("edtdt"));
            }
        };
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
    /**
     * Holds its own copy of the row keys; rows are looked up in _tripRows when view types are
     * chosen and cells are bound.
     */
    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Context mContext;
        private LayoutInflater mInflater;

        private List<String> dataList = new ArrayList<String>();

        public void addAllData(List<String> data) {
            dataList.clear();
            dataList.addAll(data);
            Log.e("rows ls", dataList.size() + "");
            notifyDataSetChanged();
        }
        /**
         * Appends and notifies the range starting at the old size: with 5 existing and 3 new keys,
         * positions 5 to 7 are notified.
         */
        public void addData(List<String> datas) {
            int postion = dataList.size();
            dataList.addAll(datas);
            Log.e("rows ls", dataList.size() + "");
            notifyItemRangeChanged(postion, datas.size());
        }

        public void clearData() {
            dataList.clear();
        }

        public RecyclerViewAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
        }

        /**
         * With tbcell_field configured, the type is the row's value of that field, mapped through
         * the dict node when one exists; otherwise it is -1. A row value of 2 with no dict gives
         * type 2, so onCreateViewHolder uses the tripcell name with 2 appended.
         */
        @Override
        public int getItemViewType(int pos) {
            if (pos < dataList.size()){
                TreeNode row = _tripRows.node(dataList.get(pos));
                if (!_vcfg.get("tbcell_field").isEmpty()){
                    if (_vcfg.has("dict"))
                        return _vcfg.node("dict").getInt(row.get(_vcfg.get("tbcell_field")));
                    return row.getInt(_vcfg.get("tbcell_field"));
                }
            }
            return -1;
        }
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            Rect rect = new Rect();
            String typ = _vcfg.get("tripcell");
            if (typ.isEmpty()){
                // Without a tripcell config, no holder is created.
                return null;
            }
            // Type -1 uses the tripcell config as named; a non-negative type is appended to its
            // name.
            if (viewType >= 0){
                typ = typ + viewType;
            }
            TreeNode config = _widget.node(typ);//widgets.controls.control,num
            final ViewHolder holder = new ViewHolder(new MyRelativeLayout(getContext()));
            holder.layout = (MyRelativeLayout)holder.itemView;
            holder.layout._iw = MainActivity.width();
            // The cell width is the screen width and the height keeps the config's aspect ratio:
            // config width 750 and height 150 on a 1080 screen give 216.
            holder.layout._ih = config.getInt("height") * holder.layout._iw / config.getInt("width");
            holder.layout._vw = config.getInt("width");
            holder.layout._vh = config.getInt("height");

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(holder.layout._iw, holder.layout._ih );
            holder.layout.setLayoutParams(params);
            holder.vid = ViewHelper.create(_widget, config, holder.layout, rect);
            // background.image may be transparent, a resource name starting with @ (applied only
            // when ResUtil finds it, after the old background is cleared), or an image for
            // ImageLoader. When it is empty, background.layer is applied to the cell's background
            // child if there is one, else to the whole cell.
            String bg = _vcfg.get("background.image");
            if (bg.equalsIgnoreCase("transparent")){
                holder.layout.setBackgroundResource(R.drawable.transparent);
            }else if (!bg.isEmpty()){
                holder.layout.setBackgroundResource(0);
                if (bg.charAt(0) == '@') {
                    int resImage = ResUtil.getDraw(bg);
                    if (resImage > 0) {
                        holder.layout.setBackgroundResource(resImage);
                    }
                }else {
                    holder.layout.setBackground(ImageLoader.getDrawable(MainActivity.topActivity(), bg));
                }
            }else {
                if (_vcfg.has("background.layer")){
                    IViewCreator viewCreator = ViewHelper.getCreator(holder.vid, "background");
                    if (viewCreator != null){
                        viewCreator.getView().setBackground(DensityUtil.getLayerPress(_vcfg.node("background.layer")));
                    }else {
                        holder.layout.setBackground(DensityUtil.getLayerStatus(_vcfg.node("background.layer")));
                    }
                }
            }
            holder.layout.setOnClickListener(holder.listener);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i, List<Object> payloads) {
            // Only forwards to super, which ends in the two-argument bind below.
            super.onBindViewHolder(holder, i, payloads);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder vholder, int i) {
            final ViewHolder holder = (ViewHolder)vholder;
            long curTime = System.currentTimeMillis() / 1000;
            // Skips a position past the end of dataList.
            if (dataList.size() <= i){
                return;
            }
            // Binds the cell's views to the row node at cache_triplist plus the row key.
            ViewHelper.setTrans(holder.vid, _trans + "." + dataList.get(i));
            TreeNode row = _tripRows.node(dataList.get(i));

            // order_lef_st is 0 when the row's eddt is before the current time in seconds, else 1.
            // It is set before updateField so the cell shows it, while row_idx is written
            // afterwards and so is kept on the row but left out of this update.
            if (row.getLong("eddt") < curTime){
                row.set("order_lef_st", "0");
            }else {
                row.set("order_lef_st", "1");
            }
            holder.row = row;
            ViewHelper.updateField(holder.vid, row);//send to field set value
            row.set("row_idx", "" + i);
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }
    }
}
