/*
 * Shows the device table as a pull-to-refresh list of configured cell widgets, with tab buttons
 * that switch between category id lists and a search box that filters by name or tid. initList
 * reloads the counts from config node devsinf, the category lists from devslst and the rows from
 * the device store. updateData then pushes the count fields and whichever list _llcur points at to
 * the adapter on the UI thread. onNotify reloads everything when a reply carrying the configured
 * txncode or txncode2 arrives. In select mode, tapping a cell closes this screen and fills the
 * originating view with that device's details.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.LImageButton;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.jbs.R;
import com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RentDevsController extends ConfigController {

    protected ImageView _img;
    protected PullLoadMoreRecyclerView _listView;
    protected RecyclerViewAdapter _adapter;
    protected Button _qbtn;
    protected EditText _query;

    private View _baseView;
    private MyApplication _app;

    protected LImageButton _all;
    protected LImageButton _rent;
    protected LImageButton _acted;
    protected LImageButton _unacted;
    protected LImageButton _idle;
    protected LImageButton _assign;
    protected LImageButton _fault;
    protected LImageButton _cur;
    /**
     * Device rows keyed by tid. This starts as the sys_devs transaction node in viewDidLoad and is
     * replaced by UtilsField.devices() on each initList; the adapter looks every row up here by
     * id.
     */
    private TreeNode _rows = null;
    private List<String> _list = new ArrayList<>();
    private List<String> _lrent = new ArrayList<>();
    private List<String> _lidle = new ArrayList<>();
    private List<String> _lassign = new ArrayList<>();
    private List<String> _lpri = new ArrayList<>();
    private List<String> _lfault = new ArrayList<>();
    private List<String> _lqry = new ArrayList<>();
    private List<String> _lact = new ArrayList<>();
    private List<String> _lunact = new ArrayList<>();

    /**
     * _llcur is the list the adapter shows, held by reference to one of the lists above, so a
     * refill in initList appears on the next updateData without reselecting the tab. _llcur2 keeps
     * the tab's list while a search is showing, so that clearing the search can return to it.
     */
    private List<String> _llcur = _list;
    private List<String> _llcur2;

    /**
     * Values pushed to the screen by ViewHelper.updateField: the per-tab counts plus cursel, the
     * index of the selected tab.
     */
    TreeNode fields = new TreeNode();

    /**
     * Last search text seen, so repeated text-change callbacks with the same text do nothing.
     */
    String _lsqry = "";
    long _lsupd = 0;
    long _tqry = 0;

    public interface OnVeclChange{public void onChange();}
    public static UserRentController.OnVeclChange mChange;
    public RentDevsController(Context context) {
        super(context);
        _context = context;
    }

    protected Context _context;

    /**
     * Counts read from devsinf in initList. _nall also gates viewDidAppear, which reloads whenever
     * it is still zero.
     */
    int _nrent;
    int _nrentexp;
    int _nall;
    int _nidle;
    int _nassign;
    int _npri;
    int _nfault;
    int _nstock = 0;
    int _nact;
    int _nuact;

    /**
     * Time of the last reload. It is static, so it is shared by every instance; zero means no
     * instance has reloaded yet, which is the only case in which the configured action runs.
     */
    static long updt = 0;
    @Override
    public void viewDidLoad() {
        // _trans also forms each cell's path sys_devs.<tid> in onBindViewHolder.
        _trans = "sys_devs";
        _rows = UtilsApp.gsTrans().node(_trans);

        ControllerHelper.regNotify(this);
        findView();
        initView();
        initTitleView();
        setBackground("form");
        setTouchBack(_listView, false);

        // _loaded stays 0 until onNotify handles a list reply.
        _loaded = 0;
    }
    @Override
    public void viewDidAppear() {
        super.viewDidAppear();
        // On the first appearance with an action configured, the action runs, updt is set to now
        // and the list is shown. The following check then sees 0 ms elapsed, so it reloads again
        // only if the count is still zero. Later appearances reload when over 2000 ms have passed
        // since updt: 2500 ms later reloads, while 1500 ms later reloads only when _nall is 0.
        long ut = System.currentTimeMillis();
        String action = _vcfg.get("action");
        if(updt == 0 && !action.isEmpty()) {
            CmdHelper.ctrlAction(_widget, action, _vid, _trans);
            updt = ut ;
            showList();
        }
        if(ut - updt > 2000) {
            updt = ut;
            showList();
        }else if(_nall == 0)
            showList();
    }

    @Override
    protected void findView() {
        super.findView();
        _root = this;
    }

    protected void initTitleView() {
        // The back button unregisters before popping, so this controller stops receiving onNotify
        // replies once it is off the stack. When titlebar.hide is 1, no listener is set.
        if(!_vcfg.get("titlebar.hide").equals("1")) {
            _titleView.setBtnLeftOnclickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ControllerHelper.unregNotify(RentDevsController.this);
                    ControllerHelper.popControler(false);
                }
            });
        }

    }

    private void initView() {
        // A nonzero result from loadView ends setup here, leaving every widget field null and no
        // adapter, so updateData then only pushes fields.
        if(loadView(0) != 0) return;

        IViewCreator creatorListView = ViewHelper.getCreator(_vid, "listview");
        if(creatorListView != null) {
            _listView = (PullLoadMoreRecyclerView) creatorListView.getView();
            if (_listView != null) {
                _adapter = new RecyclerViewAdapter(_context);
                _listView.setAdapter(_adapter);
                // Only pull-down refresh is enabled; onLoadMore merely logs.
                _listView.setPullRefreshEnable(true);
                _listView.setPushRefreshEnable(false);
                _listView.setOnPullLoadMoreListener(new PullLoadMoreRecyclerView.PullLoadMoreListener() {
                    @Override
                    public void onRefresh() {
                        Log.e("adapter2", "onRefresh");
                        // Re-issues the view's request. The spinner is stopped after a fixed 2000
                        // ms, whether or not a reply has arrived.
                        CmdHelper.viewAction(_vid, _widget, _vcfg, null, _trans);

                        //use Handler to delay execution implementation stopRefresh method
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                _listView.setPullLoadMoreCompleted();
                            }
                        }, 2000);
                    }

                    @Override
                    public void onLoadMore() {
                        Log.e("adapter2", "onLoadMore");
                    }
                });
            }
        }

        IViewCreator creatorQuery = ViewHelper.getCreator(_vid, "query");
        if (creatorQuery != null) {
            _query = (EditText)creatorQuery.getView();
            if (_query != null) {
                // Left padding of 36 dp, converted to pixels for the device density.
                _query.setPadding(DensityUtil.dip2px(getContext(), 36), 0,0,0);
                _query.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        final String query = s.toString();
                        // Entering text remembers the tab's list in _llcur2 and points _llcur at
                        // _lqry. initQuery refills _lqry inside the posted runnable, which then
                        // calls updateData again, so the immediate updateData below may briefly
                        // show the previous search's results. Clearing the text restores the
                        // remembered list.
                        if(!_lsqry.equals(query)) {
                                _lsqry = query;
                                if(query.length()>0){
                                    MyApplication.postRunable(new Runnable() {
                                        @Override
                                        public void run() {
                                            initQuery(query);
                                            updateData();
                                        }
                                    });
                                    // Skipped while a search is already showing, so typing a
                                    // second character does not overwrite the remembered tab list
                                    // with _lqry.
                                    if(_llcur != _lqry){
                                        _llcur2 = _llcur;
                                    }
                                    _llcur = _lqry;
                                }else{
                                    _llcur = _llcur2;
                                    _llcur2 = null;
                                }
                                updateData();
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
            }
        }

        IViewCreator creatorAll = ViewHelper.getCreator(_vid, "all");
        if (creatorAll != null) {
            _all = (LImageButton) creatorAll.getView();
            _all.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tab button stores its index in cursel and points _llcur at that tab's
                    // list. The indexes are 0 all, 1 rent, 2 idle, 3 assign, 5 fault, 6 act and 7
                    // unact.
                    fields.set("cursel", "0");
                    _cur = _all;
                    _llcur = _list;
                    updateData();
                }
            });
        }

        IViewCreator creatorRent = ViewHelper.getCreator(_vid, "rent");
        if (creatorRent != null) {
            _rent = (LImageButton) creatorRent.getView();
            _rent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fields.set("cursel","1");
                    _cur = _rent;
                    _llcur = _lrent;
                    updateData();
                }
            });
        }

        IViewCreator creatoridle = ViewHelper.getCreator(_vid, "idle");
        if (creatoridle != null) {
            _idle = (LImageButton) creatoridle.getView();
            _idle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fields.set("cursel","2");
                    _cur = _idle;
                    _llcur = _lidle;
                    updateData();
                }
            });
        }

        IViewCreator creatorassign = ViewHelper.getCreator(_vid, "assign");
        if (creatorassign != null) {
            _assign = (LImageButton) creatorassign.getView();
            _assign.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fields.set("cursel","3");
                    _cur = _assign;
                    _llcur = _lassign;
                    updateData();
                }
            });
        }


        IViewCreator creatorfault = ViewHelper.getCreator(_vid, "fault");
        if (creatorfault != null) {
            _fault = (LImageButton) creatorfault.getView();
            _fault.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fields.set("cursel","5");
                    _cur = _fault;
                    _llcur = _lfault;
                    updateData();
                }
            });
        }

        IViewCreator creatoracted = ViewHelper.getCreator(_vid, "act");
        if (creatoracted != null) {
            _acted = (LImageButton) creatoracted.getView();
            _acted.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fields.set("cursel","6");
                    _cur = _acted;
                    _llcur = _lact;
                    updateData();
                }
            });
        }

        IViewCreator creatorunact = ViewHelper.getCreator(_vid, "unact");
        if (creatorunact != null) {
            _unacted = (LImageButton) creatorunact.getView();
            _unacted.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fields.set("cursel","7");
                    _cur = _unacted;
                    _llcur = _lunact;
                    updateData();
                }
            });
        }

        // Picks the initial tab. query=1 starts in search mode on _lqry, which stays empty until
        // text is typed, with _list to return to. Otherwise defidx picks the tab: 4 shows the
        // assign list but keeps cursel 4, and any other value, including 0, falls to the all tab.
        // With neither set, the all tab is chosen only if that button exists.
        if(_vcfg.get("query").equals("1")){
            _cur = _all;
            _llcur = _lqry;
            _llcur2 = _list;
            fields.set("cursel", "0");
        }else if( !_vcfg.get("defidx").isEmpty()) {
            switch (_vcfg.getInt("defidx")) {
                default:
                    _cur = _all;
                    _llcur = _list;
                    fields.set("cursel", "0");
                    break;
                case 1:
                    fields.set("cursel", "1");
                    _cur = _rent;
                    _llcur = _lrent;
                    break;
                case 2:
                    fields.set("cursel", "2");
                    _cur = _idle;
                    _llcur = _lidle;
                    break;
                case 3:
                    fields.set("cursel", "3");
                    _cur = _assign;
                    _llcur = _lassign;
                    break;
                case 4:
                    fields.set("cursel", "4");
                    _cur = _assign;
                    _llcur = _lassign;
                    break;
                case 5:
                    fields.set("cursel", "5");
                    _cur = _fault;
                    _llcur = _lfault;
                    break;
                case 6:
                    fields.set("cursel", "6");
                    _cur = _acted;
                    _llcur = _lact;
                    break;
                case 7:
                    fields.set("cursel", "7");
                    _cur = _unacted;
                    _llcur = _lunact;
                    break;
            }
        }else {
            if (_all != null) {
                _cur = _all;
                _llcur = _list;
                fields.set("cursel", "0");
            }
        }
        // Pushes cursel before any data is loaded, so the selected tab shows at once.
        ViewHelper.updateField(_vid, fields);
    }

    /**
     * Reloads every list from the stores and then refreshes the screen. initList runs on the
     * caller's thread; only the view update goes to the UI thread.
     */
    public void showList() {
        initList();
        updateData();
    }

    // Collects the devices whose name or tid contains the keyword.
    public void initQuery(String keyword){
        TreeNode devs = UtilsField.devices();
        Iterator<String> itr = devs.enumerator(-1).iterator();
        String tid;
        TreeNode item;

        // Rebuilt from scratch on each call. A device is added once even when both name and tid
        // match, because the tid test sits in the else branch. Matching is a case-sensitive
        // substring test: keyword 12 matches tid A120.
        _lqry.clear();
        while (itr.hasNext()) {
            tid = itr.next();
            item = devs.node(tid);
            if (UtilsField.getTName(item).contains(keyword)) {
                _lqry.add(tid);
            }else if(UtilsField.getTid(item).contains(keyword)) {
                _lqry.add(tid);
            }
        }
    }
    public void initList() {
        TreeNode devsInf = UtilsField.config().node("devsinf");
        TreeNode devsLst = UtilsField.config().node("devslst");

        _rows = UtilsField.devices();

        // Lists are cleared and refilled in place rather than replaced, because _llcur and _llcur2
        // hold references to them.
        _list.clear();
        _lassign.clear();
        _lidle.clear();
        _lrent.clear();
        _lpri.clear();
        _lfault.clear();
        _lact.clear();
        _lunact.clear();

        _nall = devsInf.getInt("all");
        _nrent = devsInf.getInt("rent");
        _nrentexp = devsInf.getInt("rentexp");
        _nstock = devsInf.getInt("stock");
        _nidle  = devsInf.getInt("idle");
        _npri   = devsInf.getInt("pri");
        _nassign= devsInf.getInt("assign");
        _nfault = devsInf.getInt("fault");
        _nact   = devsInf.getInt("act");
        _nuact  = devsInf.getInt("unact");

        // Each count is stored as a string in fields, ready for updateField.
        fields.set("all", ""+_nall);
        fields.set("rent", ""+_nrent);
        fields.set("rentexp", ""+_nrentexp);
        fields.set("assign",""+_nassign);
        fields.set("idle",""+_nidle);
        fields.set("pri",""+_npri);
        fields.set("fault",""+_nfault);
        fields.set("stock",""+_nstock);

        _list.clear();
        _lrent.clear();
        _lassign.clear();
        _lidle.clear();
        _lpri.clear();
        _lfault.clear();
        _lact.clear();
        _lunact.clear();

        // The all list takes every key of the device rows; the tab lists come from the matching
        // child nodes of devslst.
        _rows.enumerator(_list);
        devsLst.node("rent").enumerator(_lrent);
        devsLst.node("assign").enumerator(_lassign);
        devsLst.node("idle").enumerator(_lidle);

        devsLst.node("pri").enumerator(_lpri);
        devsLst.node("fault").enumerator(_lfault);

        devsLst.node("act").enumerator(_lact);
        devsLst.node("unact").enumerator(_lunact);

    }

    public void updateData() {
        // Runs on the UI thread because adapter notifications and view updates must. The adapter
        // copies _llcur, so later changes to that list are not seen until the next call.
        MainActivity._mainAct.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ViewHelper.updateField(_vid, fields);
                if (_adapter != null)
                    _adapter.addAllData(_llcur);
            }

        });
    }

    /**
     * Time of the last full refresh through refreshData, kept apart from the static updt.
     */
    long ut = 0;
    @Override
    public void refreshData(int vid, TreeNode item) {
        // Throttles full refreshes to one per 1500 ms; within that window only the fields are
        // pushed. Calls at 0, 1000 and 1600 ms refresh the list at 0 and 1600 only.
        long tt = System.currentTimeMillis();
        if (tt - ut < 1500) {
            ViewHelper.updateField(_vid, fields);
            return;
        }
        ut = tt;

        updateData();
    };
    @Override
    public void onNotify(TreeNode trans, TreeNode aa) {

        String code;
        TreeNode body = aa.node("body");
        code = aa.get("sys_head.code");
        // Replies matching either configured code replace the device rows only when they carry
        // rows, then reload and mark this screen loaded. An empty rows node keeps the stored
        // devices but still reloads. Code 100105 instead updates one device's active_date and
        // saves the store, without reloading the list.
        if (code.equals(_vcfg.get("txncode"))||code.equals(_vcfg.get("txncode2"))) {
            if(body.node("rows").size()>0)
                UtilsField.resetDevs(body.node("rows"));
            showList();
            _loaded = 1;
        } else if(code.equals("100105")){
            String tid = body.get("tid");
            if(!tid.isEmpty()) {
                UtilsField.getDevice(tid).set("active_date", body.get("active_date"));
                UtilsField.saveDevs();
            }
        }

    }

    /**
     * Holds the cell layout and the view id that ViewHelper created inside it; vid is -1 until
     * onCreateViewHolder sets it.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public MyRelativeLayout layout;
        public int vid = -1;

        public ViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Keeps its own copy of the ids shown; each id is looked up in _rows when a cell is typed,
     * bound or tapped.
     */
    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private Context mContext;
        private LayoutInflater mInflater;
        private List<String> dataList = new ArrayList<>();

        public RecyclerViewAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
        }

        /**
         * Replaces the whole list with a copy of data and redraws all cells.
         */
        public void addAllData(List<String> data) {
            this.dataList.clear();
            this.dataList.addAll(data);
            notifyDataSetChanged();
        }

        /**
         * Appends and notifies from the old size: 10 existing ids and 3 new ones notify positions
         * 10 to 12.
         */
        public void addData(List<String> data) {
            int index = this.dataList.size();
            this.dataList.addAll(data);
            notifyItemRangeChanged(index, data.size());
        }

        public void clearData() {
            this.dataList.clear();
        }

        @Override
        public int getItemViewType(int position)  {
            TreeNode node = null;
            if(position < dataList.size()) {
                node = _rows.node(dataList.get(position));
                if(!_vcfg.get("tbcell_field").isEmpty()){
                    if(_vcfg.has("dict")) {
                        Log.e("tbcell_field1", _vcfg.node("dict").getInt(node.get(_vcfg.get("tbcell_field"))) + "");
                        return _vcfg.node("dict").getInt(node.get(_vcfg.get("tbcell_field")));
                    }else {
                        Log.e("tbcell_field",
                                node.getInt(_vcfg.get("tbcell_field")) + "");
                        return node.getInt(_vcfg.get("tbcell_field"));
                    }
                }
            }
            return -1;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                Rect re = new Rect();
                Log.e("adapter2", "onCreateViewHolder" + dataList.size());
                String m_cell = _vcfg.get("cell_widget");
                // Returns no holder when cell_widget is missing; getItemCount reports 0 in that
                // case, so this is not reached.
                if(m_cell.isEmpty()) return null;
                // A non-negative view type is appended to the widget name, so cell_widget row with
                // type 2 selects widget row2.
                if(viewType >= 0)
                    m_cell +=viewType;
                TreeNode nd = _widget.node(m_cell);


                MyRelativeLayout layout = new MyRelativeLayout(getContext());

                ViewHolder vh = new ViewHolder(layout);
                vh.layout = layout;
                vh.layout._iw = MainActivity.width();
                // Cell width is the screen width, and the height keeps the widget's designed
                // aspect ratio using integer math. Width 750 and height 150 on a 1080 px screen
                // give 150*1080/750 = 216 px.
                vh.layout._ih = nd.getInt("height")*vh.layout._iw/nd.getInt("width") ;
                vh.layout._vw = nd.getInt("width");
                vh.layout._vh = nd.getInt("height");
                RelativeLayout.LayoutParams ll = new RelativeLayout.LayoutParams(vh.layout._iw, vh.layout._ih);

                vh.layout.setLayoutParams(ll);
                vh.vid = ViewHelper.create(_widget, nd, vh.layout, re);
                // background.image transparent uses the transparent drawable. A name starting with
                // @ is resolved as a resource and applied only if found; any other name is loaded
                // as an image. With no image, background.layer goes to a child named background
                // when the cell has one, and otherwise to the cell itself.
                String bgimg = _vcfg.get("background.image");
                if(bgimg.equalsIgnoreCase("transparent")) {
                    vh.layout.setBackgroundResource(R.drawable.transparent);
                } else if(!bgimg.isEmpty()) {
                    vh.layout.setBackgroundResource(0);
                    if(bgimg.charAt(0)!='@'){
                        vh.layout.setBackground(ImageLoader.getDrawable(MainActivity.topActivity(), bgimg));
                    }else{
                        int id = ResUtil.getDraw(bgimg);
                        if(id>0){
                            vh.layout.setBackgroundResource(id);
                        }
                    }
                } else if(_vcfg.has("background.layer")){
                    IViewCreator creator = ViewHelper.getCreator(vh.vid, "background");
                    if (creator != null) {
                        View view = creator.getView();
                        view.setBackground(DensityUtil.getLayerPress(_vcfg.node("background.layer")));
                    }else{
                        layout.setBackground(DensityUtil.getLayerStatus(_vcfg.node("background.layer")));
                    }
                }

                return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
            Log.e("adapter2", "onBindViewHolder payloads" + dataList.size());

            // The base adapter passes this call on to the two-argument onBindViewHolder below.
            super.onBindViewHolder(holder, position, payloads);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            Log.e("adapter2", "onBindViewHolder" + dataList.size());
            TreeNode node;
            ViewHolder ho = (ViewHolder) holder;
            // Current time in seconds, the unit eddt is compared in.
            long ts = System.currentTimeMillis() / 1000;
            // Ignores positions beyond the current list.
            if(dataList.size() <= position) return;
            // Binds the cell to sys_devs.<tid>, so its widgets address this device's row.
            ViewHelper.setTrans(ho.vid, _trans+"."+dataList.get(position));
            node = _rows.node(dataList.get(position));
            // order_lef_st is written into the shared row itself: 0 once eddt has passed, 1
            // otherwise. The row is then pushed into the cell.
            if(node.getLong("eddt")<ts) node.set("order_lef_st", "0");
            else node.set("order_lef_st", "1");
            ViewHelper.updateField(ho.vid, node);
            if(_vcfg.get("mode").equals("select")){
                ho.layout.setOnClickListener(new SelClickListener(ho.vid, position, node,  _trans+"."+dataList.get(position)));
            }
            // row_idx is set after updateField, so this bind's push does not include the new
            // index.
            node.set("row_idx", ""+position);

        }


        @Override
        public int getItemCount() {
            // Zero items when no cell widget is configured, matching onCreateViewHolder's null
            // return.
            if (_vcfg.get("cell_widget").isEmpty()) return 0;
            return dataList.size();
        }
        /**
         * Attached only in select mode. When tapped, the row is fetched by the bound position from
         * the adapter's current list, not from the node captured at bind time.
         */
        class SelClickListener implements View.OnClickListener {
            public int _idx;
            protected int _vid;
            protected String _trans;
            protected TreeNode _node;
            SelClickListener(int vid, int idx, TreeNode node, String trans){
                _idx = idx;
                _vid = vid;
                _node = node;
                _trans = trans;
            }

            @Override
            public void onClick(View view) {
                final TreeNode row = _rows.node(dataList.get(_idx));
                // A row without a tid does nothing. Otherwise this screen is closed before the
                // result is written back.
                if(row.get("tid").isEmpty()) return;
                final TreeNode dev = UtilsField.getDevice(dataList.get(_idx));

                ControllerHelper.unregNotify(RentDevsController.this);
                ControllerHelper.popControler(false);

                // Nothing is written when there is no originating view or the device is missing
                // from the store.
                if(_ori_vid <= 0 || dev == null ) return;

                // Runs 300 ms after the pop, on the clicking thread's looper. info is first passed
                // to setField for the originating view, then takes the device name and tid from
                // the device store and the rent dates and phone from the row.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                                TreeNode info = new TreeNode();
                                ViewHelper.setField(_ori_vid, info);
                                info.set("dev_name",   dev.get("dev_name"));
                                info.set("tid",        dev.get("tid"));
                                info.set("auth_begin", row.get("rent_begin"));
                                info.set("auth_end",   row.get("rent_end"));
                                info.set("phone",      row.get("rent_phone"));

                                ViewHelper.updateField(_ori_vid, info);

                                Log.e("RENTSEL", dev.get("dev_name"));
                    }
                }, 300);
            }
        }
    }
}
