/*
 * Shows a month or week calendar limited to roughly the last six months, with a list underneath of
 * the records for the chosen day. Changing month sends the configured "dayqry" action, and
 * selecting a day sends "listqry" with that day's start and end in epoch seconds. Replies come
 * back through onNotify while the screen is visible: list replies replace the rows shown by the
 * adapter, and daily replies fill per-day totals into the "_calc" node the calendar is bound to.
 * The first daily reply also selects today and loads its list, so the day query must come before
 * the list query.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.haibin.calendarview.CalendarView;
import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.IAction;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.export.UtilsDialog;
import com.mivenex.jbs.R;
import com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class CalendarListController extends ConfigController {
    /**
     * Transaction node named by _trans; its children are the list rows, keyed by row key, and item
     * views are bound to paths under it.
     */
    protected TreeNode _rows;
    /**
     * Node "<_trans>_calc"; its "calc_days" child maps a txndate to the text shown on that
     * calendar day.
     */
    protected TreeNode _calcrows;
    protected PullLoadMoreRecyclerView _listView;
    /**
     * Row keys in display order, rebuilt by setData and handed to the adapter.
     */
    private List<String> _list = new ArrayList<>();
    protected RecyclerViewAdapter _adapter;
    protected TextView _date;
    private ImageView _img_pre;
    private ImageView _img_next;
    CalendarView _calendar;

    /**
     * Start of the selected day in epoch seconds; 0 until viewDidLoad sets it to the current time.
     */
    long _tsel = 0 ;

    @Override
    public String getName() {
        // Uses the runtime class, so a subclass reports its own simple name.
        return this.getClass().getSimpleName();
    }

    public CalendarListController(Context context) {
        super(context);
        _context = context;
    }

    @Override
    public void onResize() {
        onResizeView(0);
        setBackground("form");
        ViewHelper.onResize(_vid);
    }

    protected void checkView() {
        // Only when loadView(0) returns 0 and the content is taller than the parent: the layout
        // takes the parent width and grows to the content height plus half that width, e.g. width
        // 1080 and content 2000 give 2540.
        if (loadView(0) == 0 && _lrect.height() > playout.height) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.leftMargin = 0;
            params.topMargin = 0;
            params.width = playout.width;
            params.height = _lrect.height() + params.width / 2;
            _layout.setLayoutParams(params);
        }
    }

    @Override
    public void viewDidLoad() {

        // An empty "txncode" falls back to "calrows", so _rows and _calcrows always name real
        // nodes.
        _trans = _vcfg.get("txncode");
        if( _trans.isEmpty() )
            _trans = "calrows";

        _rows = UtilsApp.gsTrans().node(_trans);
        // Must be looked up before initView, which hands this node to both calendar pagers.
        _calcrows = UtilsApp.gsTrans().node(_trans+"_calc");
        findView();
        checkView();
        initFormTitleView();
        setBackground("form");
        initView();

        setTouchBack(_layout, true);
        _layout.setClickable(true);
        _drole = UtilsField.roleid();
        // Clears "calc_days" so that day data from an earlier load is not shown.
        _calcrows.node("calc_days").clear();
        Calendar ct = Calendar.getInstance();
        ct.set(Calendar.HOUR,0);
        ct.set(Calendar.MINUTE,0);
        ct.set(Calendar.SECOND,0);
        // Holds the current time, not midnight; it is only used for the month of the first day
        // query and is replaced by today's midnight when the first daily reply arrives.
        _tsel = System.currentTimeMillis()/1000;
    }

    protected void initTitleView() {
        _titleView.setCommonTitle(View.VISIBLE, View.VISIBLE, View.GONE, View.VISIBLE);
    }

    public void initView() {
        // Every widget is optional: each lookup is skipped when its creator is absent, so the
        // callbacks below null-check _calendar and _date.
        IViewCreator creator = ViewHelper.getCreator(_vid, "listview");
        if( creator != null ) {
            _listView = (PullLoadMoreRecyclerView) creator.getView();
            if( _listView != null ) {
                _adapter = new RecyclerViewAdapter(_context);
                _listView.setAdapter(_adapter);
                // Pull-down refresh and push-to-load are both off; one list query fetches up to
                // 500 rows for the day.
                _listView.setPullRefreshEnable(false);
                _listView.setPushRefreshEnable(false);
            }
        }


        creator = ViewHelper.getCreator(_vid, "calendar");
        if (creator != null) {
            _layout = (MyRelativeLayout) creator.getLayout();
            _calendar = (CalendarView) creator.getView();
            // Both pagers read the same node, so the daily texts written by setDaily show in month
            // and week mode alike.
            _calendar.getMonthViewPager().setTrans(_calcrows);
            _calendar.getWeekViewPager().setTrans(_calcrows);

            long ts = System.currentTimeMillis();
            // The long literal keeps 184 days in milliseconds (15,897,600,000) from overflowing
            // int arithmetic; the range runs from 184 days ago up to today.
            String tss = DateTime.format(ts - 184L*24*3600*1000, "YMd", 0);
            String tes = DateTime.format(ts, "YMd", 0);

            // Expects an eight-character year-month-day string: characters 0-3 are the year, 4-5
            // the month and 6-7 the day.
            _calendar.setRange(Integer.parseInt(tss.substring(0, 4)), Integer.parseInt(tss.substring(4, 6))
                    , Integer.parseInt(tss.substring(6, 8)), Integer.parseInt(tes.substring(0, 4))
                    , Integer.parseInt(tes.substring(4, 6)), Integer.parseInt(tes.substring(6, 8)));

            _calendar.setOnCalendarSelectListener(new CalendarView.OnCalendarSelectListener() {
                @Override
                public void onCalendarOutOfRange(com.haibin.calendarview.Calendar calendar) {

                }

                @Override
                public void onCalendarSelect(com.haibin.calendarview.Calendar calendar, boolean isClick) {
                    Calendar ct = Calendar.getInstance();
                    // The calendar library's months start at 1 and java.util.Calendar's at 0,
                    // hence the -1; the time is set to local midnight.
                    ct.set(calendar.getYear(), calendar.getMonth() - 1, calendar.getDay(), 0, 0, 0);
                    // Dividing by 1000 also drops the leftover milliseconds, which set() does not
                    // clear.
                    _tsel = ct.getTimeInMillis()/1000;

                    // Queries the half-open day [midnight, midnight + 86400 s).
                    loadList(_tsel,_tsel+24*3600);
                    if( _date != null )
                        _date.setText(DateTime.format(_tsel,"Y-m-d", 0));

                }
            });

            _calendar.setOnMonthChangeListener(new CalendarView.OnMonthChangeListener() {
                @Override
                public void onMonthChange(int year, int month) {
                    // Builds a year-month key such as month 3 of a year ending in "03", padded to
                    // six characters.
                    String qty = String.format("%04d%02d", year, month);
                    onQueryDays(qty);
                }
            });
        }


        creator = ViewHelper.getCreator(_vid, "month_pre");
        if (creator != null) {
            _img_pre = (ImageView) creator.getView();
            _img_pre.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Scrolling changes the month, which fires onMonthChange and so a new day
                    // query.
                    if( _calendar != null )
                        _calendar.scrollToPre();
                }
            });
        }

        creator = ViewHelper.getCreator(_vid, "month_next");
        if (creator != null) {
            _img_next = (ImageView) creator.getView();
            _img_next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if( _calendar != null )
                        _calendar.scrollToNext();
                }
            });
        }

        creator = ViewHelper.getCreator(_vid, "date");
        if (creator != null)
            _date = (TextView) creator.getView();


    }

    private void setDaily(TreeNode body) {
        TreeNode calpds = _calcrows.node("calc_days");
        TreeNode rows = body.node("rows");
        // Walks every reply row, writes its value with the unit under its txndate, and sums the
        // values for a month total, e.g. rows of 12 and 30 give 42.
        Iterator<String> km = rows.enumerator(-1).iterator();
        String field = _vcfg.get("calc_field");
        String unit = Lang.get(_vcfg.get("calc_unit"));
        if( !field.isEmpty() ) {
            long km_mon = 0;
            TreeNode r = null;
            while (km.hasNext()) {
                String k = km.next();
                r = rows.node(k);
                km_mon += r.getLong(field);
                calpds.set(r.get("txndate"), r.getLong(field) + unit);
            }
            // The month key comes from the first six characters of the last row's txndate, so all
            // rows are assumed to share one month.
            if (r != null && r.get("txndate").length() >= 6)
                UtilsApp.gsTrans().node(_trans + "_mons").set(r.get("txndate").substring(0, 6), km_mon + Lang.get("lang.common.unit.km"));
        }
        // Redraws even when "calc_field" is empty and nothing was written.
        if( _calendar != null )
            _calendar.update();
    }

    private void onQueryDays(String qty) {
        String act = _vcfg.get("dayqry");
        if( !act.isEmpty() ) {
            // Day "00" to day "31" covers every day of any month; a page size of 31 fits the
            // longest month in one reply.
            UtilsApp.gsSwap().set("report.bgdt",qty+"00");
            UtilsApp.gsSwap().set("report.eddt",qty+"31");
            UtilsApp.gsSwap().set("report.page_size","31");
            // The reply returns through onNotify with a code that starts with "daycode".
            CmdHelper.ctrlAction(_widget, act,_vid,_trans);
        }
    }

    public void loadList(long ts,long tt) {
        String act = _vcfg.get("listqry");

        // Unlike the day query, these bounds are epoch seconds, not date strings.
        UtilsApp.gsSwap().set("rptdetl.bgdt",ts+"");
        UtilsApp.gsSwap().set("rptdetl.eddt",tt+"");
        UtilsApp.gsSwap().set("rptdetl.page_size",500L);
        Log.e("lzhtrack",ts + " ed" + tt);
        // Passes an empty trans; the rows are copied into _rows by setData when the reply arrives.
        CmdHelper.ctrlAction(_widget, act,_vid,"");
    }

    protected void release() {
        // _vid of -1 marks the views as already released, so a second call does nothing.
        if( _vid == -1 )
            return;
        _layout.removeAllViews();
        ViewHelper.release(_vid);
        _vid = -1;
    }

    /**
     * Wall-clock milliseconds of the last day query sent from viewDidAppear.
     */
    public long queryTime = 0;
    public boolean updated = false;

    @Override
    public void viewDidAppear() {
        long now = System.currentTimeMillis();
        super.viewDidAppear();
        // Notifications are only received between appear and disappear, so replies that arrive
        // while hidden are not applied.
        ControllerHelper.regNotify(this);

        // Until the first daily reply sets _loaded, each appearance retries the day query, but not
        // more than once every 2000 ms.
        if( _loaded==0 && now - queryTime > 2000 ) {
            queryTime = now;
            onQueryDays(DateTime.format(_tsel,"Ym", 0));
        }
    }

    @Override
    public void viewDidDisappear() {
        super.viewDidDisappear();
        ControllerHelper.unregNotify(this);
    }

    @Override
    public void refreshData( int idx,TreeNode params ) {

    }

    @Override
    public void onNotify(final TreeNode row, final TreeNode root) {
        final TreeNode body = root.node("body");
        String scode = root.get("sys_head.code");

        // A non-empty txncode prefix is tested first, so a reply whose code matches both the txncode and
        // daycode prefixes is handled as a list reply.
        String txncode = _vcfg.get("txncode");
        String daycode = _vcfg.get("daycode");
        if (scode.startsWith(txncode) && !(txncode.isEmpty() && !daycode.isEmpty() && scode.startsWith(daycode))) {
            // The UI is updated on the main thread, since onNotify may be called on another
            // thread.
            MainActivity.runUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e("lzhtrack",body.node("rows").size()+"");
                    setData(root);
                }
            });
        } else if (scode.startsWith(_vcfg.get("daycode"))) {
            MainActivity.runUiThread(new Runnable() {
                @Override
                public void run() {
                    setDaily(body);
                }
            });

            // Runs once: after the first daily reply, today is selected and its list loaded
            // without a click.
            if( _loaded==0 ) {
                _loaded = 1;
                Calendar ct = Calendar.getInstance();
                // HOUR_OF_DAY gives midnight on the 24-hour clock, whatever the AM/PM field holds.
                ct.set(Calendar.HOUR_OF_DAY, 0);
                ct.set(Calendar.MINUTE, 0);
                ct.set(Calendar.SECOND, 0);
                _tsel = ct.getTimeInMillis() / 1000 ;
                loadList(_tsel,_tsel+24*3600);
                if (_date != null )
                    _date.setText(DateTime.format(_tsel,"Y-m-d", 0));
            }

        } else if (scode.equals(_vcfg.get("delcode"))) {

        }
    }

    private void setData(TreeNode root) {
        // Ends the wait dialog and frees the command slot, whichever command produced this reply.
        UtilsDialog.hideWaiting();
        CmdHelper.delSlot(_slot);

        _list.clear();
        // Clears before copying, so keys from the previous day do not linger.
        _rows.clear();

        _rows.copy(root.node("body.rows"));
        for( String k : _rows.enumerator(-1))
            _list.add(k);
        if( _adapter != null )
            _adapter.addAllData(_list);
    }

    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Context mContext;
        private LayoutInflater mInflater;
        private List<String> dataList = new ArrayList<>();
        public RecyclerViewAdapter(Context context){
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
        }

        public void addAllData(List<String> list) {
            dataList.clear();
            // Replaces the whole list, which matches setData sending the full row set each time.
            dataList.addAll(list);
            Log.e("rows ls",dataList.size()+"");
            notifyDataSetChanged();
        }

        public void addData(List<String> list) {
            int position = dataList.size();
            dataList.addAll(list);
            Log.e("rows ls",dataList.size()+"");
            // Reports only the appended range, starting at the old size.
            notifyItemRangeChanged(position, list.size());
        }

        public void clearData() {
            // Sends no notification; the caller must refresh the view.
            dataList.clear();
        }

        @Override
        public int getItemViewType(int position) {
            if( position < dataList.size() ) {
                TreeNode tdata = _rows.node(dataList.get(position));
                // With "tbcell_field" set, the row's field gives the view type, passed through the
                // "dict" map when one is configured; otherwise the type is -1.
                if (!_vcfg.get("tbcell_field").isEmpty()) {
                    if( _vcfg.has("dict") )
                        return _vcfg.node("dict").getInt(tdata.get(_vcfg.get("tbcell_field")));
                    else
                        return tdata.getInt(_vcfg.get("tbcell_field"));
                }
            }
            return -1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Rect vrect = new Rect();
            String cell = _vcfg.get("listcell");
            // Without a "listcell" layout name no holder is built.
            if( cell.isEmpty() )
                return null;
            if( viewType >= 0 ) {
                // Picks a layout per type, e.g. "cell" with type 2 becomes "cell2"; type -1 uses
                // the base name.
                cell += viewType;
            }
            TreeNode vcfg = _widget.node(cell);
            MyRelativeLayout tempView = new MyRelativeLayout(getContext());
            ViewHolder view = new ViewHolder(tempView);
            view.layout = tempView;
            view.layout._iw = MainActivity.width();
            // Keeps the configured aspect ratio at screen width, e.g. 750x150 at width 1080 gives
            // 150*1080/750 = 216; a width of 0 would throw.
            view.layout._ih = vcfg.getInt("height")*view.layout._iw/vcfg.getInt("width");
            view.layout._vw = vcfg.getInt("width");
            view.layout._vh = vcfg.getInt("height");

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(view.layout._iw,view.layout._ih );
            view.layout.setLayoutParams(params);
            view.vid = ViewHelper.create(_widget,vcfg,view.layout,vrect);

            String bgImage = _vcfg.get("background.image");
            // Order: "transparent", then a named image, then a layer config; a named image first
            // clears any existing background.
            if( bgImage.equalsIgnoreCase("transparent") )
                view.layout.setBackgroundResource(R.drawable.transparent);
            else if( bgImage.isEmpty() == false) {
                view.layout.setBackgroundResource(0);
                // A value starting with '@' is looked up as a resource, and it is only applied
                // when the lookup returns an id above 0.
                if( bgImage.charAt(0) == '@' )
                {
                    int idx = ResUtil.getDraw(bgImage);
                    if( idx > 0 )
                        view.layout.setBackgroundResource(idx);
                }
                else
                    view.layout.setBackground(ImageLoader.getDrawable(MainActivity.topActivity(),bgImage));
            } else if( _vcfg.has("background.layer")) {
                // The pressed-state layer goes on a child named "background" when the cell has
                // one; otherwise the layout gets the status layer.
                IViewCreator creator = ViewHelper.getCreator(view.vid, "background");
                if( creator != null )
                    creator.getView().setBackground( DensityUtil.getLayerPress(_vcfg.node("background.layer")) );
                else
                    view.layout.setBackground(DensityUtil.getLayerStatus(_vcfg.node("background.layer")));
            }

            view.layout.setOnClickListener(view.listener);
            return view;

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
            super.onBindViewHolder(holder, position, payloads);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final ViewHolder view = (ViewHolder)holder;
            // Guards against positions beyond the current key list.
            if( dataList.size() <= position ) return;
            // Points the cell's views at this row's own node, "<_trans>.<key>".
            ViewHelper.setTrans(view.vid, _trans+"."+dataList.get(position));

            TreeNode tdata = _rows.node(dataList.get(position));
            view.row = tdata;
            ViewHelper.updateField(view.vid, tdata);
            // Stores the position on the row as a string, and it is refreshed on every bind.
            tdata.set("row_idx", position+"");
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public MyRelativeLayout layout;
        public int vid = -1;
        public TreeNode row;
        /**
         * Shared by every cell; clicks on an item do nothing.
         */
        public View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        };

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Command callback that removes an entry from _list after a successful delete at the position
     * given when it was made.
     */
    class DeleteDelegate implements IAction.Delegate {
        int _pos = 0;
        public DeleteDelegate(int pos) {
            _pos = pos;
        }
        @Override
        public void beginExecute(int result, TreeNode xnode) {

        }

        @Override
        public void finishExecute(int result, TreeNode xnode) {
            UtilsDialog.hideWaiting();
            CmdHelper.delSlot(_slot);
            // A result of 0 counts as success; on any other result the list is left alone.
            if( result == 0 ) {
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
        public void endExecute(int result, TreeNode xnode) {

        }

        /**
         * Only hides the wait dialog; the slot is not freed here.
         */
        @Override
        public void exceptinExecute(int result, TreeNode xnode) {
            UtilsDialog.hideWaiting();
        }

    }
}
