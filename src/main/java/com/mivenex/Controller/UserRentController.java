/*
 * Runs a screen that lists rental records from the server and lets the user filter them by status
 * tab or by a search text. viewDidAppear sends the configured action, with a time limit between
 * sends. onNotify receives the reply, and initList copies its rows into the shared _rows tree,
 * keyed by id. It also sorts the ids into one list per status and records the counts in fields.
 * The tab buttons and the query box choose which id list _llcur points at, and updateData pushes
 * fields and that list to RecyclerViewAdapter on the UI thread. The adapter then looks up each id
 * in _rows to fill a cell widget. viewDidLoad must run first, because it sets _trans and _rows and
 * builds the views that the other methods use.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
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
import com.mivenex.Cmd.IAction;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.View.LImageButton;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.export.UtilsDialog;
import com.mivenex.jbs.R;
import com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Screen controller for rental rows; it gets its replies through onNotify once viewDidLoad has
 * registered it with ControllerHelper.
 */
public class UserRentController extends ConfigController {
    protected Context                   _context;
    protected PullLoadMoreRecyclerView  _listView;
    protected RecyclerViewAdapter       _adapter;

    protected EditText                  _query;             //查询文本
    protected LImageButton              _all;               //全部
    protected LImageButton              _auth;              //待审，待租
    protected LImageButton              _nor;               //正常，回租
    protected LImageButton              _lock;              //冻结
    protected LImageButton              _exp;               //已到期，未回租
    protected LImageButton              _lockgeo;           //验证
    protected LImageButton              _cur;

    protected Button                    _qbtn;
    protected ImageView                 _img;
    private View                        _baseView;
    private MyApplication               _app;
    /**
     * Node of the global trans tree at _trans; it holds one child per row, keyed by the row's id,
     * and the adapter reads rows from it by id.
     */
    private TreeNode                    _rows  = null;
    /**
     * The lists below hold row ids, not rows; _list holds every id, and each of the others holds
     * the ids of one status group.
     */
    private List<String>                _list  = new ArrayList<String>();
    private List<String>                _lnor  = new ArrayList<String>();
    private List<String>                _llock = new ArrayList<String>();
    private List<String>                _lexp  = new ArrayList<String>();
    private List<String>                _lpri  = new ArrayList<String>();
    private List<String>                _llockgeo = new ArrayList<String>();
    /**
     * Ids matching the current search text; initQuery rebuilds it from all rows, not only from the
     * selected tab.
     */
    private List<String>                _lqry  = new ArrayList<String>();
    /**
     * Id list the adapter shows on the next updateData; it always points at one of the lists above
     * and never holds a copy.
     */
    private List<String>                _llcur = _list;
    /**
     * Tab list saved while a search is active, so that clearing the search text can restore it.
     */
    private List<String>                _llcur2;
    /**
     * Per-status counts; initList and updateList write them into fields as strings.
     */
    int                                 _nall;
    int                                 _nnor;
    int                                 _nlock;
    int                                 _nexp;
    int                                 _ngeolock;
    int                                 _npri;
    /**
     * Values pushed to the view widgets by updateData: the tab counts and "cursel", the selected
     * tab.
     */
    TreeNode                            fields = new TreeNode();

    public static OnVeclChange mChange;
    /**
     * Last search text handled, so a text callback with unchanged text does no work.
     */
    String      _lsqry = "";
    long        _lsupd = 0;
    /**
     * Time in ms of the last action sent from viewDidAppear.
     */
    long        _tqry  = 0;
    /**
     * Time in ms of the last call refreshData let through.
     */
    long        ut     = 0;

    /**
     * Both delegates hide the waiting dialog; only finishExecute also frees _slot through
     * CmdHelper.delSlot.
     */
    IAction.Delegate hRefresh = new IAction.Delegate() {
        @Override
        public void finishExecute(int status, TreeNode data) {
            UtilsDialog.hideWaiting();
            CmdHelper.delSlot(_slot);
        }

        @Override
        public void exceptinExecute(int status, TreeNode data) {
            UtilsDialog.hideWaiting();
        }

        @Override
        public void beginExecute(int status, TreeNode data) {
        }

        @Override
        public void endExecute(int status, TreeNode data) {
        }
    };

    IAction.Delegate hLoadmore = new IAction.Delegate() {
        @Override
        public void finishExecute(int status, TreeNode data) {
            UtilsDialog.hideWaiting();
            CmdHelper.delSlot(_slot);
        }

        @Override
        public void exceptinExecute(int status, TreeNode data) {
            UtilsDialog.hideWaiting();
        }

        @Override
        public void beginExecute(int status, TreeNode data) {
        }

        @Override
        public void endExecute(int status, TreeNode data) {
        }
    };

    public UserRentController(Context context) {
        super(context);
        _context = context;
    }

    /**
     * _rows is cleared so that rows from an earlier visit are not shown. regNotify makes onNotify
     * receive messages. _loaded = 0 puts viewDidAppear on its short first-load interval.
     */
    public void viewDidLoad() {
        _trans  = "mng_rent";
        _rows   = UtilsApp.gsTrans().node(_trans);
        _rows.clear();

        ControllerHelper.regNotify(this);
        setDevQuery(1);
        findView();
        initView();
        initTitleView();
        setBackground("form");
        setTouchBack(_listView, false);
        _loaded  = 0;
    }

    synchronized public void devQruery(){
    }

    /**
     * Does nothing when no action is configured. Before the first list arrives, the action is sent
     * at most once per 3 s; after that, only when 50 s have passed. Example: a send at t=0, a
     * reply that sets _loaded, an appear at t=20 s that sends nothing, and an appear at t=60 s
     * that sends again.
     */
    public void viewDidAppear() {
        super.viewDidAppear();
        String action = _vcfg.get("action");
        if(!action.isEmpty()){
            if(_loaded == 0){
                if(System.currentTimeMillis() - _tqry > 3000){
                    _tqry = System.currentTimeMillis();
                    CmdHelper.ctrlAction(_widget, action, _vid, _trans);
                }
            }
            else if(System.currentTimeMillis() - _tqry > 50000){
                _tqry = System.currentTimeMillis();
                CmdHelper.ctrlAction(_widget, action, _vid, _trans);
            }
        }
    }

    protected void findView()
    {
        super.findView();
        _root = this;
    }

    /**
     * The back button unregisters before popping, which matches regNotify in viewDidLoad, so the
     * popped screen gets no more notifications.
     */
    protected void initTitleView(){
        if (!_vcfg.get("titlebar.hide").equals("1")) {
            _titleView.setBtnLeftOnclickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ControllerHelper.unregNotify(UserRentController.this);
                    ControllerHelper.popControler(false);
                }
            });
        }
    }

    /**
     * Widgets are wired only when loadView(0) returns 0. Each getCreator lookup can return null,
     * and a missing widget is simply left unwired.
     */
    private void initView(){
        int iv = loadView(0);
        if(iv == 0){
            IViewCreator creator = ViewHelper.getCreator(_vid, "listview");
            if(creator != null) {
                _listView = (PullLoadMoreRecyclerView) creator.getView();
            }
            if(_listView != null){
                _adapter = new RecyclerViewAdapter(_context);
                _listView.setAdapter(_adapter);

                // Pull-down reruns the view action; push-up is turned off, so onLoadMore only
                // logs.
                _listView.setPullRefreshEnable(true);
                _listView.setPushRefreshEnable(false);

                _listView.setOnPullLoadMoreListener(new PullLoadMoreRecyclerView.PullLoadMoreListener() {
                    @Override
                    public void onRefresh() {
                        Log.e("adapter2", "onRefresh");
                        CmdHelper.viewAction(_vid, _widget, _vcfg, null, _trans);
                        // The refresh spinner stops after a fixed 2 s, whether or not the reply
                        // has arrived.
                        Handler h = new Handler(Looper.getMainLooper());
                        h.postDelayed(new Runnable() {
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

            creator = ViewHelper.getCreator(_vid, "query");
            if(creator != null) {
                _query = (EditText)creator.getView();
                if(_query != null){
                    // Left padding of 36 dp in pixels, for example 108 px at a density of 3.
                    int iphh = DensityUtil.dip2px(getContext(), (float) 36);
                    _query.setPadding(iphh, 0, 0, 0);

                    _query.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count,
                                                      int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before,
                                                  int count) {
                            String qry = s.toString();
                            // When the first search text appears, the current tab list is saved in
                            // _llcur2 once; while the search stays active, it is not overwritten.
                            // When the text is cleared, that list comes back. Example: on the lock
                            // tab, typing "a" saves _llock and shows _lqry; "ab" keeps _llock
                            // saved; clearing shows _llock again.
                            if(!_lsqry.equals(qry)) {
                                _lsqry = qry;
                                if (_lsqry.length() > 0) {
                                    initQuery(qry);
                                    if (_llcur != _lqry)
                                        _llcur2 = _llcur;
                                    _llcur = _lqry;
                                } else {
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

            creator = ViewHelper.getCreator(_vid, "all");
            if(creator != null) {
                _all = (LImageButton) creator.getView();
                _all.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each tab writes its own "cursel" code (0, 1, 2, 3 or 5) and points
                        // _llcur at its list; updateData sends both to the view.
                        fields.set("cursel", "0");
                        _cur  = _all;
                        _llcur = _list;
                        updateData();
                    }
                });
            }

            creator = ViewHelper.getCreator(_vid, "nor");
            if(creator != null) {
                _nor = (LImageButton) creator.getView();
                _nor.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fields.set("cursel", "1");
                        _cur   = _nor;
                        _llcur = _lnor;
                        updateData();
                    }
                });
            }

            creator = ViewHelper.getCreator(_vid, "lock");
            if(creator != null) {
                _lock = (LImageButton) creator.getView();
                _lock.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fields.set("cursel", "2");
                        _cur   = _lock;
                        _llcur = _llock;
                        updateData();
                    }
                });
            }

            creator = ViewHelper.getCreator(_vid, "exp");
            if(creator != null) {
                _exp = (LImageButton) creator.getView();
                _exp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fields.set("cursel", "3");
                        _cur   = _exp;
                        _llcur = _lexp;
                        updateData();
                    }
                });
            }

            creator = ViewHelper.getCreator(_vid, "lockgeo");
            if(creator != null) {
                _lockgeo = (LImageButton) creator.getView();
                _lockgeo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fields.set("cursel", "5");
                        _cur   = _auth;
                        _llcur = _llockgeo;
                        updateData();
                    }
                });
            }

            // Selects the "all" tab by default, but only when that widget exists.
            if(_all != null){
                _cur   = _all;
                _llcur = _list;
                fields.set("cursel", "0");
            }
        }
    }

    /**
     * Full reload path: it rebuilds _rows and the tab lists from the reply rows, then redraws.
     */
    public void  showList(TreeNode rows){
        initList(rows);
        updateData();
    }

    /**
     * A row matches when qry is a substring of one of its fields: term_name, prodid, ordersn,
     * creator, lname or term_id. String.contains is case-sensitive. Because of continue, each row
     * is added at most once, in the enumeration order of _rows. It is called only with non-empty
     * text.
     */
    public void  initQuery(String qry){
        Iterator<String> it = _rows.enumerator(-1).iterator();
        TreeNode row;
        String   k;
        _lqry.clear();
        while(it.hasNext()) {
            k   = it.next();
            row = _rows.node(k);
            // 产品名称
            if ((row.get("term_name").contains(qry))) {
                _lqry.add(k);
                continue;
            }
            // 编号
            if ((row.get("prodid").contains(qry))) {
                _lqry.add(k);
                continue;
            }
            //订单编号
            if ((row.get("ordersn").contains(qry))) {
                _lqry.add(k);
                continue;
            }
            //承租人
            if ((row.get("creator").contains(qry))) {
                _lqry.add(k);
                continue;
            }
            //租,承租方
            if ((row.get("term_name").contains(qry))) {
                _lqry.add(k);
                continue;
            }
            //出,所属方
            if ((row.get("lname"  ).contains(qry))) {
                _lqry.add(k);
                continue;
            }
            if ((row.get("term_id"  ).contains(qry))) {
                _lqry.add(k);
                continue;
            }
        }
    }

    /**
     * Replaces all content of _rows with the given rows, storing each one under its "id" field;
     * rows with an empty id are skipped. Counts and lists start from zero each time.
     */
    public void initList(TreeNode rows){
        DateTime.format(System.currentTimeMillis()/1000, "YMd", 0 );
        Iterator<String> it = rows.enumerator(-1).iterator();
        TreeNode row;
        _rows.clear();
        _list.clear();
        _lexp.clear();;
        _llock.clear();
        _lnor.clear();;
        _lpri.clear();;
        _llockgeo.clear();
        _nall  = 0;
        _nnor  = 0;
        _nexp  = 0;
        _npri  = 0;
        _nlock = 0;
        _ngeolock = 0;
        while(it.hasNext()){
            String k = it.next();
            row  = rows.node(k);
            TreeNode nrow;
            if(row.get("id").isEmpty())
                continue;
            String id = row.get("id");
            // node(id) gives the child stored under this id, and replace copies the row's content
            // into it, so rows with the same id share one node.
            nrow = _rows.node(id);
            nrow.replace(row);

            _list.add(id);
            ++_nall;
            // Status 0 goes to nor, 2 to lock, 3 to exp and 4 to lockgeo; any other status is
            // counted only under all. For example, statuses 0, 0, 4, 7 give all 4, nor 2, lockgeo
            // 1.
            switch (nrow.getInt("status")){
                case    0: {                  //正常
                    _lnor.add(id);
                    ++_nnor;
                    break;
                }
                case    2: {                    //冻结
                    _llock.add(id);
                    ++_nlock;
                    break;
                }
                case    4:
                {
                    _ngeolock += 1;
                    _llockgeo.add(id);
                }
                break;
                case    3: {                     //到期
                    ++_nexp;
                    _lexp.add(id);
                    break;
                }
                default: {
                }
            }
        }
        // Counts are stored as strings so that ViewHelper.updateField can show them in the tab
        // widgets.
        fields.set("all", "" + _nall);
        fields.set("nor", "" + _nnor);
        fields.set("lock", "" + _nlock);
        fields.set("exp", "" + _nexp);
        fields.set("lockgeo", "" + _ngeolock);
    }

    /**
     * Same grouping as initList, but it reads the rows already in _rows instead of a reply. It is
     * used after _rows has been changed in place, and it does not redraw by itself.
     */
    public void updateList(){
        Iterator<String> it = _rows.enumerator(-1).iterator();
        TreeNode row;
        _list.clear();
        _lexp.clear();;
        _llock.clear();
        _lnor.clear();;
        _lpri.clear();;
        _llockgeo.clear();
        _nall  = 0;
        _nnor  = 0;
        _nexp  = 0;
        _npri  = 0;
        _nlock = 0;
        _ngeolock = 0;
        while(it.hasNext()){
            String k = it.next();
            row  = _rows.node(k);
            TreeNode nrow;
            if(row.get("id").isEmpty())
                continue;
            String id = row.get("id");
            nrow = _rows.node(id);
            nrow.replace(row);

            _list.add(id);
            ++_nall;
            switch (nrow.getInt("status")){
                case    0: {                  //正常
                    _lnor.add(id);
                    ++_nnor;
                    break;
                }
                case    2: {                    //冻结
                    _llock.add(id);
                    ++_nlock;
                    break;
                }
                case    4:
                {                    // 验证地址失败
                    _ngeolock += 1;
                    _llockgeo.add(id);
                }
                break;
                case    3: {                     //到期
                    ++_nexp;
                    _lexp.add(id);
                    break;
                }
                default: {
                }
            }
        }
        fields.set("all",  "" + _nall);
        fields.set("nor",  "" + _nnor);
        fields.set("lock", "" + _nlock);
        fields.set("exp",  "" + _nexp);
        fields.set("lockgeo", "" + _ngeolock);
    }

    /**
     * Posts to the main activity's UI thread, so callers on any thread can use it. addAllData
     * copies the ids, so the adapter does not change when the controller's lists are cleared
     * later.
     */
    public void updateData(){
        MainActivity._mainAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewHelper.updateField(_vid,   fields);
                _adapter.addAllData(_llcur);
            }
        });
    }

    /**
     * Lets a call through only when 15 s have passed since the last one it let through; a call
     * within 15 s returns at once.
     */
    public void refreshData(int status, TreeNode data){
        long tnow = System.currentTimeMillis();
        if(tnow - ut < 15000) {
            return;
        }
        ut = tnow;
    }

    /**
     * The code in the message header picks the branch. The configured txncode carries the full
     * list and sets _loaded, which moves viewDidAppear onto its 50 s interval. The other two codes
     * change one row that is already in _rows and then regroup the lists.
     */
    public void onNotify(TreeNode notify, TreeNode msg){
        TreeNode body = msg.node("body");
        String   code = msg.get("sys_head.code");
        if(code.equals(_vcfg.get("txncode"))){                           //更新列表
            Log.e("rows", ""+ body.node("rows").size());
            showList(body.node("rows"));
            _loaded = 1;
        }
        else if(code.equals("602119")) {     //出租上下架
            String id  = body.get("prodid");
            if(!id.isEmpty())
                if(_rows.has(id)) {
                    _rows.node(id).set("prodid", id);
                    updateList();
                }
        }
        else if(code.equals("602117")) {     //删除
            String id  = body.get("id");
            if(!id.isEmpty()) {
                // The row is removed before updateList so the counts and tab lists no longer
                // include it; updateData shows them.
                _rows.erase(id);
                updateList();
                updateData();
            }
        }
    }

    /**
     * 列表适配器
     */
    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * The adapter's own copy of the shown ids; positions index into this list.
         */
        private List<String> dataList = new ArrayList<String>();
        private Context mContext;
        private LayoutInflater mInflater;

        public RecyclerViewAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
        }

        /**
         * 替换 dataList 数据
         */
        public void addAllData(List<String> dataList) {
            this.dataList.clear();
            this.dataList.addAll(dataList);
            Log.e("rows ls", "" + this.dataList.size());
            notifyDataSetChanged();
        }

        /**
         * 追加数据
         */
        public void addData(List<String> dataList) {
            int pos = this.dataList.size();
            this.dataList.addAll(dataList);
            Log.e("rows ls", "" + this.dataList.size());
            notifyItemRangeChanged(pos, dataList.size());
        }

        /**
         * 清除数据
         */
        public void clearData() {
            this.dataList.clear();
        }

        /**
         * 根据配置的字段返回item的ViewType
         */
        @Override
        public int getItemViewType(int position) {
            if(position < dataList.size()) {
                TreeNode data = _rows.node(dataList.get(position));
                if(!_vcfg.get("tbcell_field").isEmpty()){
                    if(_vcfg.has("dict")){
                        TreeNode dict = _vcfg.node("dict");
                        return dict.getInt(data.get(_vcfg.get("tbcell_field")));
                    }
                    else
                        return data.getInt(_vcfg.get("tbcell_field"));
                }
            }
            return -1;
        }

        /**
         * 创建RecyclerView的ViewHolder
         * 根据ViewType加载不一样的cell_widget
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewHolder        vholder = null;
            Rect              rect    = new Rect();
            TreeNode          widget;
            Log.e("adapter2", "onCreateViewHolder" + dataList.size());
            String cell_widget = _vcfg.get("cell_widget");
            // A holder is built only when cell_widget is configured. A type of 0 or more is
            // appended to the name, for example cell_widget "cell" with type 2 selects widget
            // "cell2"; -1 uses the bare name.
            if(!cell_widget.isEmpty()) {
                String widgetName;
                if (viewType >= 0)
                    widgetName = cell_widget + viewType;
                else
                    widgetName = cell_widget;
                widget = _widget.node(widgetName);
                MyRelativeLayout  layout = new MyRelativeLayout(getContext());
                vholder = new ViewHolder(layout);
                vholder.layout = layout;

                vholder.layout._iw = MainActivity.width();
                // Scales the widget's design height to the screen width and keeps the aspect
                // ratio, using integer arithmetic. Example: a 750x200 widget on a 1080 px screen
                // gives 200*1080/750 = 288. The widget width must be non-zero.
                vholder.layout._ih = widget.getInt("height") * vholder.layout._iw / widget.getInt("width");
                vholder.layout._vw = widget.getInt("width");
                vholder.layout._vh = widget.getInt("height");
                RelativeLayout.LayoutParams para  = new RelativeLayout.LayoutParams(vholder.layout._iw, vholder.layout._ih);
                vholder.layout.setLayoutParams(para);
                // The returned view id links this cell to ViewHelper; onBindViewHolder uses it for
                // setTrans and updateField.
                vholder.vid = ViewHelper.create(_widget, widget, vholder.layout, rect);

                String background = _vcfg.get("background.image");
                // The background value "transparent" uses a bundled drawable. A name starting with
                // '@' is looked up as a resource and applied only if the id is positive. Any other
                // name is loaded through ImageLoader.
                if(background.equalsIgnoreCase("transparent")){
                    vholder.layout.setBackgroundResource(R.drawable.transparent);
                }
                else if( !background.isEmpty()){
                    vholder.layout.setBackgroundResource(0);
                    if(background.charAt(0) != '@') {
                        vholder.layout.setBackground(ImageLoader.getDrawable(MainActivity.topActivity(), background));
                    }
                    else{
                        int resid = ResUtil.getDraw(background);
                        if(resid > 0)
                            vholder.layout.setBackgroundResource(resid);
                    }
                }
                else if(_vcfg.has("background.layer")){
                    IViewCreator creator = ViewHelper.getCreator(vholder.vid, "background");
                    if(creator != null) {

                        Drawable    layer = DensityUtil.getLayerPress(_vcfg.node("background.layer"));
                        creator.getView().setBackground(layer);
                    }
                    else {
                        vholder.layout.setBackground(DensityUtil.getLayerStatus(_vcfg.node("background.layer")));
                    }
                }
            }
            return vholder;
        }

        /**
         * Only logs; the base RecyclerView.Adapter method then calls the two-argument
         * onBindViewHolder below.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
            Log.e("adapter2", "onBindViewHolder payloads" + dataList.size());
            super.onBindViewHolder(holder, position, payloads);
        }

        /**
         * 绑定数据
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder,
                                     int position) {
            Log.e("adapter2", "onBindViewHolder" + dataList.size());
            ViewHolder    vholder = (ViewHolder) holder;
            long          tModify = System.currentTimeMillis()/1000;

            // Guards against a position past the end of the list, which can happen when the list
            // is replaced while a bind is pending.
            if(dataList.size() <= position)
                return;
            ViewHelper.setTrans(vholder.vid, _trans + "." + dataList.get(position));
            TreeNode     data  = _rows.node(dataList.get(position));
            // eddt is compared with the current time in seconds: an earlier eddt sets order_lef_st
            // to "0", otherwise "1". Example: eddt 1000 with now 2000 gives "0".
            if(data.getLong("eddt") < tModify) {
                data.set("order_lef_st", "0");
            }
            else {
                data.set("order_lef_st", "1");
            }
            ViewHelper.updateField(vholder.vid, data);
            // row_idx is written after updateField, so this bind does not show it; it stays in the
            // row for later reads.
            data.set("row_idx", "" + position);
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }
    }

    /**
     * 列表项的ViewHolder
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * The cell layout sized in onCreateViewHolder; vid stays -1 until ViewHelper.create
         * assigns it.
         */
        public MyRelativeLayout layout;
        public int     vid = -1;

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * One-method change callback; a single instance can be kept in the static mChange field.
     */
    public interface OnVeclChange{
        void onChange();
    }
}
