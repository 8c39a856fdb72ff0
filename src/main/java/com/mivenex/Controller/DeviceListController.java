/*
 * Shows the device list held by UtilsField.devices() and sorts its keys into category lists: all
 * devices, devst 2, devst 1, other states, privacy, and an active rent. A search box fills a
 * separate filtered list. viewDidLoad builds and wires the views. initList then rebuilds the lists
 * and their counts into fields, and updateData pushes fields plus the list chosen in _llcur to the
 * adapter on the UI thread. onNotify handles replies: a list reply reloads the devices and
 * rebuilds everything, and a delete reply removes the row whose index DeleteOnClickListener stored
 * in _delrow. The adapter keeps only device keys and reads each row from _rows when it binds.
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
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.ActionSheetDialog;
import com.mivenex.View.LImageButton;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.export.UtilsDialog;
import com.mivenex.jbs.R;
import com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DeviceListController extends ConfigController {
    protected PullLoadMoreRecyclerView _listView;
    protected LImageButton _all;
    protected LImageButton _start;
    protected LImageButton _onl;
    protected LImageButton _ofl;
    protected LImageButton _auth;
    protected LImageButton _privacy;
    protected LImageButton _cur;
    protected EditText _query;
    protected Button _qbtn;
    protected ImageView _img;

    /**
     * Per-category counts. initList recomputes them and copies them into fields as strings. _nall
     * also tells viewDidAppear whether any list has been built yet.
     */
    int _nall, _neng, _nofl, _npri, _nonl,_nauth;
    /**
     * Each list holds device keys in the order of the devices enumerator. Outside a query, _list
     * is also the index space for deletion.
     */
    private List<String> _list = new ArrayList<String>();
    private List<String> _lstart = new ArrayList<String>();
    private List<String> _lonl = new ArrayList<String>();
    private List<String> _lofl = new ArrayList<String>();
    private List<String> _lpri = new ArrayList<String>();
    private List<String> _lauth = new ArrayList<String>();
    /**
     * Keys matching the current search text, refilled by initQuery.
     */
    private List<String> _lqry = new ArrayList<String>();
    /**
     * The list the adapter shows. _llcur2 remembers the list that was selected before a search
     * started, so clearing the search text can restore it.
     */
    private List<String> _llcur = _list;
    private List<String> _llcur2 ;

    public static OnVeclChange mChange;
    /**
     * Starts as the node for _trans and is replaced by the devices node in initList. The adapter
     * and the click listeners resolve keys against whatever it holds at the time.
     */
    private TreeNode _rows = null;
    /**
     * View fields: the category counts plus cursel, the index of the selected category button.
     * ViewHelper.updateField pushes them to the view.
     */
    TreeNode fields = new TreeNode();
    private MyApplication _app;
    /**
     * Last search text seen. It lets repeated text-change events with the same text be ignored.
     */
    String _lsqry = "";
    long _lsupd = 0;
    /**
     * Time of the last didAppear action, used for the 5 second throttle in viewDidAppear.
     */
    long _tqry = 0;
    protected Context _context;
    private View mAdd;
    private View _baseView;

    protected RecyclerViewAdapter _adapter;
    public interface OnVeclChange {
        public void onChange();
    }

    public DeviceListController(Context context) {
        super(context);
        _context = context;
    }

    /**
     * _trans must be set before _rows is looked up. regNotify makes onNotify receive replies.
     * _loaded = 0 lets viewDidAppear send its load action until a list reply arrives.
     */
    public void viewDidLoad(){
        _trans = "sys_devs";
        _rows = UtilsApp.gsTrans().node(_trans);
        ControllerHelper.regNotify(this);
        findView();
        initView();
        initTitleView();
        setBackground("form");
        setTouchBack(_listView,false);
        _loaded = 0;
    }

    /**
     * The didAppear action is sent only when it is configured, no list reply has set _loaded yet,
     * and at least 5000 ms have passed since the last send. For example, a reappearance 3 seconds
     * after the previous one sends nothing. If no list has been built, one is built from the
     * cached devices before the refresh.
     */
    public void viewDidAppear(){
        super.viewDidAppear();
        String as = _vcfg.get("didAppear");
        if(as.isEmpty() == false && _loaded == 0 && System.currentTimeMillis()-_tqry>5000){
            _tqry = System.currentTimeMillis();
            CmdHelper.ctrlAction(_widget,as,_vid,_trans);
        }
        Log.e("devrows g",""+UtilsField.devices().size());
        if(_nall == 0){
            showList();
        }
        refreshData(0,null);
    }


    protected void findView() {
        super.findView();
        _root = this;
    }

    /**
     * Unregistering before popping stops the closed controller from receiving further
     * notifications.
     */
    protected void initTitleView() {
        if(!_vcfg.get("titlebar.hide").equals("1")){
            _titleView.setBtnLeftOnclickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ControllerHelper.unregNotify(DeviceListController.this);
                    ControllerHelper.popControler(false);
                }
            });

            _titleView.setBtnRightOnclickListener(onRightClick);
        }
    }
    /**
     * f counts the add actions the user may run, and aid keeps the last one added. Device add is
     * offered when the role allows it or when there are no devices at all. With f = 1 the action
     * runs at once without showing the sheet. With f = 2 the sheet lets the user choose, and with
     * f = 0 an alert is shown.
     */
    View.OnClickListener onRightClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int f = 0;
            String aid = "";
            ActionSheetDialog dlg = new ActionSheetDialog(ConfigActivity.topActivity()).builder().setCancelable(true).setCanceledOnTouchOutside(true);
            if (ViewHelper.checkMenuRole("dev_list_add") || UtilsField.devices().size()==0) {
                f++;
                String ac = "actions.device.device_add";
                dlg.addSheetItem(Lang.get("lang.device.menu.device_add"),ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        CmdHelper.ctrlAction(_widget,ac,_vid,_cfg.get("session_trans"));
                    }
                });
                aid = ac;
            }
            if(ViewHelper.checkMenuRole("dev_list_add_lcdble")){
                f++;
                String ac = "actions.device.device_add_lcdble";
                dlg.addSheetItem(Lang.get("lang.device.menu.device_add_lcdble"),ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        CmdHelper.ctrlAction(_widget,ac,_vid,_cfg.get("session_trans"));
                    }
                });
                aid = ac;
            }
            if(f>0){
                // a single available action runs directly, several are offered in the sheet
                if(f==1){
                    CmdHelper.ctrlAction(_widget,aid,_vid,_cfg.get("session_trans"));
                }else {
                    dlg.show();
                }
            }else{
                UtilsDialog.showAlert("lang.common.alert.not_open",null);
            }
        }
    };

    /**
     * Stops early when loadView returns nonzero. Every widget below is optional: it is looked up
     * by name and wired only if its creator exists.
     */
    private void initView() {
        if(loadView(0) != 0)return;

        IViewCreator vc = ViewHelper.getCreator(_vid,"listview");
        if(vc != null){
            _listView = (PullLoadMoreRecyclerView)vc.getView();
            if(_listView != null){
                _adapter = new RecyclerViewAdapter(_context);
                _listView.setAdapter(_adapter);
                _listView.setPullRefreshEnable(true);
                _listView.setPushRefreshEnable(false);
                _listView.setOnPullLoadMoreListener(new PullLoadMoreRecyclerView.PullLoadMoreListener() {
                    @Override
                    public void onRefresh() {
                        Log.e("adapter2","onRefresh");
                        CmdHelper.viewAction(_vid,_widget,_vcfg,null,_trans);
                        // The refresh spinner is closed after 2 seconds whether or not a reply has
                        // arrived.
                        new Handler(Looper.getMainLooper()).postDelayed(() ->  _listView.setPullLoadMoreCompleted(), 2000);
                    }
                    @Override
                    public void onLoadMore() {
                        Log.e("adapter2","onLoadMore");
                    }
                });
            }
        }
        // The click handler goes on an "add" view when the layout has one, otherwise on the title
        // bar's right button.
        vc = ViewHelper.getCreator(_vid,"add");
        if(vc != null){
            mAdd = vc.getView();
            mAdd.setOnClickListener(onRightClick);
        }else{
            if(_titleView._btnRight != null){
                _titleView._btnRight.setOnClickListener(onRightClick);
            }
        }
        vc = ViewHelper.getCreator(_vid,"query");
        if(vc != null){
            _query = (EditText)vc.getView();
            if(_query != null){
                _query.setPadding(DensityUtil.dip2px(getContext(),36.0f),0,0,0);
                _query.addTextChangedListener(new TextWatcher()  {

                    @Override
                    public void onTextChanged(CharSequence cs, int arg1, int arg2,
                                              int arg3) {
                        // A non-empty text posts initQuery plus updateData through postRunable.
                        // The updateData below runs at once with the previous query results, so
                        // the posted runnable is what shows the new matches.
                        String lsqry = cs.toString();
                        if(_lsqry.equals(lsqry)==false){
                            _lsqry = lsqry;
                            if(lsqry.length() > 0){
                                MyApplication.postRunable(new Runnable() {
                                    @Override
                                    public void run() {
                                        initQuery(lsqry);
                                        updateData();
                                    }
                                });

                                // The guard keeps _llcur2 from being overwritten by _lqry on later
                                // keystrokes. Example: the user is on _lonl and types "a", so
                                // _llcur2 = _lonl. Typing "ab" leaves _llcur2 unchanged. Clearing
                                // the text returns to _lonl.
                                if(_llcur != _lqry)_llcur2 = _llcur;
                                _llcur = _lqry;
                            }else{
                                _llcur = _llcur2 != null ? _llcur2 : _list;
                                _llcur2 = null;
                            }
                            updateData();
                        }
                    }
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count,
                                                  int after) {
                    }
                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            }
        }
        // The category buttons set cursel to 0 through 5 for all, eng2, eng1, ofl, privacy and
        // auth. Each switches _llcur to the matching list and redraws.
        vc = ViewHelper.getCreator(_vid,"all");
        if(vc != null) {
            _all = (LImageButton) vc.getView();
            _all.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fields.set("cursel", "0");
                    _cur = _all;
                    _llcur = _list;
                    updateData();
                }
            });
        }
        vc = ViewHelper.getCreator(_vid,"eng2");
        if(vc != null) {
            _start = (LImageButton) vc.getView();
            _start.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fields.set("cursel", "1");
                    _cur = _start;
                    _llcur = _lstart;
                    updateData();
                }
            });
        }
        vc = ViewHelper.getCreator(_vid,"eng1");
        if(vc != null) {
            _onl = (LImageButton) vc.getView();
            _onl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fields.set("cursel", "2");
                    _cur = _onl;
                    _llcur = _lonl;
                    updateData();
                }
            });
        }
        vc = ViewHelper.getCreator(_vid,"ofl");
        if(vc != null) {
            _ofl = (LImageButton) vc.getView();
            _ofl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fields.set("cursel", "3");
                    _cur = _ofl;
                    _llcur = _lofl;
                    updateData();
                }
            });
        }
        vc = ViewHelper.getCreator(_vid,"privacy");
        if(vc != null) {
            _privacy = (LImageButton) vc.getView();
            _privacy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fields.set("cursel", "4");
                    _cur = _privacy;
                    _llcur = _lpri;
                    updateData();
                }
            });
        }
        vc = ViewHelper.getCreator(_vid,"auth");
        if(vc != null) {
            _auth = (LImageButton) vc.getView();
            _auth.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fields.set("cursel", "5");
                    _cur = _auth;
                    _llcur = _lauth;
                    updateData();
                }
            });
        }
        // With query set to "1", the screen starts on the search list, which stays empty until
        // text is typed. Otherwise it starts on all devices, but only if the "all" button exists.
        if(_vcfg.get("query").equals("1")){
            _cur = _all;
            _llcur = _lqry;
            fields.set("cursel", "0");
        }else if(_all!=null){
            _cur = _all;
            _llcur = _list;
            fields.set("cursel", "0");
        }
        ViewHelper.updateField(_vid,fields);
    }

    public void showList() {
        initList();
        updateData();
    }

    /**
     * Matches by substring against the device name first and then against the tid. Because of the
     * else branch, each key is added at most once. The matching is case-sensitive, as it relies on
     * String.contains.
     */
    public void initQuery(String lsqry){
        TreeNode devs = UtilsField.devices();
        List<String> ll = devs.enumerator(-1);
        Iterator<String> it = ll.iterator();
        TreeNode tn;
        String v;
        _lqry.clear();
        while(it.hasNext())
        {
            String k = it.next();
            tn = devs.node(k);
            v = UtilsField.getTName(tn);
            if(v.contains(lsqry) ){
                _lqry.add(k);
            }else{
                v = UtilsField.getTid(tn);
                if(v.contains(lsqry) ){
                    _lqry.add(k);
                }
            }
        }
    }
    /**
     * Rebuilds every category list and count from scratch, and points _rows at the current devices
     * node. It does not touch _lqry, so callers re-run initQuery when a search is active.
     */
    public void initList() {
        String k;
        List<String> ll;
        TreeNode row;
        long ctime = System.currentTimeMillis()/1000;
        TreeNode devs = _rows = UtilsField.devices();
        ll = devs.enumerator(-1);
        Iterator<String> it = ll.iterator();

        _list.clear(); _lofl.clear(); _lonl.clear(); _lstart.clear(); _lpri.clear(); _lauth.clear();
        _nall = 0; _neng = 0; _nofl=0; _npri = 0;_nonl = 0; _nauth = 0;
        while(it.hasNext())
        {
            k = it.next();
            row = devs.node(k);
            _list.add(k);
            _nall++;
            // each row's state (devst) as the pages compute it; updateOnline finds the device by lloc.tid
            row.node("lloc").set("tid", k);
            // devst is computed only when it is missing, so a value already stored is reused as
            // is.
            if (row.get("lloc.devst").isEmpty()) UtilsField.updateOnline(row.node("lloc"));
            // Each device goes into exactly one of the state lists: 2 is eng2, 1 is eng1, and any
            // other value is offline. The privacy and auth lists are independent, so a device can
            // appear in several lists at once.
            switch (row.getInt("lloc.devst")) {
                case 2:
                    _lstart.add(k);
                    _neng++;
                    break;
                case 1:
                    _lonl.add(k);
                    _nonl++;
                    break;
                default:
                    _nofl++;
                    _lofl.add(k);
                    break;
            }
            if(row.get("privacy").equals("1")){
                _lpri.add(k);
                _npri++;
            }
            // rent_end is compared against seconds, not milliseconds. For example, rent_end = 1000
            // with ctime = 999 marks the row auth "1". The flag is written back into the row so
            // cells can show it.
            if((row.getLong("rent_end") > ctime)){
                row.set("auth","1");
                _lauth.add(k);
                _nauth++;
            }
            else{
                row.set("auth","0");
            }
        }
        // The field keys are the widget names (eng2, eng1, pri), not the list names.
        fields.set("all",""+_nall);
        fields.set("eng2",""+_neng);
        fields.set("eng1",""+_nonl);
        fields.set("ofl",""+_nofl);
        fields.set("pri",""+_npri);
        fields.set("auth",""+_nauth);
    }

    /**
     * Posted to the UI thread because callers include the postRunable task and notification
     * handlers. addAllData copies _llcur, so later changes to the lists show only after the next
     * call.
     */
    public void updateData() {
        MainActivity._mainAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewHelper.updateField(_vid,fields);
                _adapter.addAllData(_llcur);
            }
        });

    }

    long ut = 0;

    /**
     * The parameters are not used. Within 1500 ms of the last full refresh, only the counts are
     * pushed. For example, calls at 0, 1000 and 1600 ms give a full, a fields-only and a full
     * refresh.
     */
    public void refreshData(int vid, TreeNode fields) {
        long ntime = System.currentTimeMillis();
        // throttle full refreshes to one per 1.5 seconds
        if(ntime - ut < 1500)
        {
            // this.fields is the controller's field node; the parameter named fields shadows it.
            ViewHelper.updateField(_vid,this.fields);
            return;
        }
        ut = ntime;
        updateData();
    }

    @Override
    public void onNotify(TreeNode data, TreeNode reply) {
        String syscode;
        TreeNode body;
        body = reply.node("body");
        syscode = reply.get("sys_head.code");
        if(syscode.equals(_vcfg.get("txncode"))|| syscode.equals(_vcfg.get("txncode2"))){
            Log.e("rows devs",""+body.node("rows").size());
            if(body.node("rows").size()>0){
                UtilsField.resetDevs(body.node("rows"));
            }
            showList();
            _loaded = 1;
        }else if(syscode.equals(_vcfg.get("delcode"))){
            // After the removal, _delrow is set to _list.size(). A repeated delete reply then
            // fails this check instead of removing another row.
            if(_delrow < _list.size()) {
                UtilsField.removeDevs(_rows.node(_list.get(_delrow)));
                _rows.erase(_list.get(_delrow));
                _list.remove(_delrow);
                _delrow = _list.size();
                // Recomputes the categories and counts, and re-applies an active search so the
                // filtered list drops the deleted key too.
                initList();
                if(_lsqry.length() > 0)initQuery(_lsqry);
                MainActivity.runUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ViewHelper.updateField(_vid,fields);
                        _adapter.addAllData(_llcur);
                    }
                });
            }
        }
    }

    /**
     * Keeps its own copy of the shown keys. Row data is looked up in _rows each time a cell is
     * typed or bound.
     */
    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<String> dataList = new ArrayList<>();

        private LayoutInflater mInflater;
        private Context mContext;

        public RecyclerViewAdapter(Context context) {
            this.mContext = context;
            mInflater = LayoutInflater.from(context);
        }

        public void addAllData(List<String> dataInfos){
            dataList.clear();
            dataList.addAll(dataInfos);
            notifyDataSetChanged();
            Log.e("rows devsupd",""+dataList.size());
        }

        /**
         * Appends keys and notifies the range that starts at the old size, without clearing first.
         */
        public void addData(List<String> dataInfos) {
            int startPos = dataList.size();
            dataList.addAll(dataInfos);
            Log.e("rows devsupd",""+dataList.size());
            notifyItemRangeChanged(startPos,dataInfos.size());
        }

        /**
         * Empties the copy without notifying the RecyclerView.
         */
        public void clearData(){
            dataList.clear();
        }

        /**
         * The cell type comes from the row's tbcell_field value. When a dict is configured, that
         * value is mapped through it: a field value "car" with dict car = 2 gives type 2. It
         * returns -1 when the position is out of range or no field is configured.
         */
        @Override
        public int getItemViewType(int i) {
            if(i >= dataList.size()){
                return -1;
            }
            TreeNode row = _rows.node(dataList.get(i));
            if(_vcfg.get("tbcell_field").isEmpty()){
                return -1;
            }
            if(_vcfg.has("dict")){
                Log.e("tbcell_field1",""+_vcfg.node("dict").getInt(row.get(_vcfg.get("tbcell_field"))));
                return _vcfg.node("dict").getInt(row.get(_vcfg.get("tbcell_field")));
            }else{
                Log.e("tbcell_field",""+row.getInt(_vcfg.get("tbcell_field")));
                return row.getInt(_vcfg.get("tbcell_field"));
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            Rect rect = new Rect();
            Log.e("adapter2","onCreateViewHolder"+dataList.size());
            String cfg = _vcfg.get("cell_widget");
            if(cfg.isEmpty())return null;
            if(viewType>=0) cfg+=viewType;
            TreeNode vcfg = _widget.node(cfg);

            MyRelativeLayout itemView = new MyRelativeLayout(getContext());
            ViewHolder holder = new ViewHolder(itemView);
            holder.layout = itemView;
            holder.layout._iw = MainActivity.width();
            holder.layout._ih = vcfg.getInt("height")*holder.layout._iw/vcfg.getInt("width");
            holder.layout._vw = vcfg.getInt("width");
            holder.layout._vh = vcfg.getInt("height");
            RelativeLayout.LayoutParams p1 = new RelativeLayout.LayoutParams(holder.layout._iw, holder.layout._ih);
            holder.layout.setLayoutParams(p1);
            holder.vid = ViewHelper.create(_widget, vcfg, holder.layout,rect);

            // The background can be "transparent", an image path, an "@" resource name, or a layer
            // drawable. A layer goes on a child named "background" when there is one, otherwise on
            // the whole cell.
            String as = _vcfg.get("background.image");
            if(as.equalsIgnoreCase("transparent")){
                holder.layout.setBackgroundResource(R.drawable.transparent);
            }else if(!as.isEmpty()){
                holder.layout.setBackgroundResource(0);
                if(as.charAt(0) != '@'){
                    holder.layout.setBackground(ImageLoader.getDrawable(MainActivity.topActivity(), as));
                }else{
                    int res = ResUtil.getDraw(as);
                    if(res>0){
                        holder.layout.setBackgroundResource(res);
                    }
                }
            }else if(_vcfg.has("background.layer")){
                IViewCreator vc = ViewHelper.getCreator(holder.vid,"background");
                if(vc != null) {
                    vc.getView().setBackground(DensityUtil.getLayerPress(_vcfg.node("background.layer")));
                }else {
                    holder.layout.setBackground(DensityUtil.getLayerStatus(_vcfg.node("background.layer")));
                }
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
            Log.e("adapter2","onBindViewHolder payloads"+dataList.size());
            super.onBindViewHolder(holder, position, payloads);
        }
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder1, int position) {
            Log.e("adapter2","onBindViewHolder"+dataList.size());
            ViewHolder holder = (ViewHolder) holder1;
            long ctime = System.currentTimeMillis()/1000;
            // Guards against binding a position past the copied list.
            if(dataList.size() <= position)return;
            ViewHelper.setTrans(holder.vid,_trans+"."+dataList.get(position));
            TreeNode row = _rows.node(dataList.get(position));
            if(row.getLong("eddt") < ctime){
                row.set("order_lef_st","0");
            }else {
                row.set("order_lef_st","1");
            }
            if(row.get("tid").equals(UtilsField.tid())){
                row.set("vecl_selflg","1");
            }else{
                row.set("vecl_selflg","0");
            }
            ViewHelper.updateField(holder.vid,row);

            IViewCreator vc;

            vc = ViewHelper.getCreator(holder.vid,"delete");
            if(vc != null){
                View v = vc.getView();
                v.setClickable(true);
                // The index is taken in _list, not the adapter position, because the shown list
                // may be filtered. indexOf gives -1 for a key that is not in _list.
                DeleteOnClickListener xl = new DeleteOnClickListener(holder.vid,_list.indexOf(dataList.get(position)),vc._node,_trans+"."+dataList.get(position)); // the shown row's index in _list

                v.setOnClickListener(xl);
            }
            holder.tag = position;
            holder.layout.tag = position;
            // It gets the adapter position, which SelClickListener resolves through the adapter's
            // own key list.
            SelClickListener xl = new SelClickListener(holder.vid,position,vc == null ? null : vc._node,_trans+"."+dataList.get(position));
            holder.layout.setOnClickListener(xl);
            // Records the position the row was last bound at.
            row.set("row_idx",""+position);
        }
        @Override
        public int getItemCount() {
            // Reports no items without a cell widget, which keeps onCreateViewHolder from being
            // asked for a cell it would return as null.
            if (_vcfg.get("cell_widget").isEmpty()) return 0;
            return dataList.size();
        }

    }

    /**
     * In BLE mode the device is removed locally and the lists are redrawn at once. Otherwise the
     * index is stored in _delrow and a delete action is sent, and the row is removed only when the
     * delcode reply reaches onNotify.
     */
    class DeleteOnClickListener implements View.OnClickListener{
        public int _idx;
        protected int _vid;
        protected TreeNode _node;
        protected String _trans;

        DeleteOnClickListener(int vid, int idx,TreeNode node,String trans) {
            _idx = idx;
            _vid = vid;
            _node = node;
            _trans = trans;
        }

        @Override
        public void onClick(View view) {
            if(UtilsField.bleMode()) {
                // The device to remove is found by the tid of the row at _idx in _list.
                UtilsField.removeDevs(UtilsField.getDevice(_rows.node(_list.get(_idx)).get("tid")));
                _list.remove(_idx);
                initList();
                if(_lsqry.length() > 0)initQuery(_lsqry);
                updateData();
            }else{
                _delrow = _idx;
                // BLE is disconnected before the delete request is sent.
                BluetoothControl.disconnect();
                CmdHelper.viewAction(_vid,_widget,_node,null,_trans);
            }
        }
    }
    /**
     * Selects the clicked device as the current one. A row with an empty tid is ignored.
     */
    class SelClickListener implements View.OnClickListener{
        public int _idx;
        protected int _vid;
        protected TreeNode _node;
        protected String _trans;

        SelClickListener(int vid, int idx,TreeNode node,String trans) {
            _idx = idx;
            _vid = vid;
            _node = node;
            _trans = trans;
        }

        @Override
        public void onClick(View view) {
            String tid;
            TreeNode row = _rows.node(_adapter.dataList.get(_idx));
            tid = row.get("tid");

            if(tid.isEmpty() == false){
                UtilsField.updateSelDev(tid);
                TreeNode node = UtilsField.curdev();
                // When the selected device has no node or its type does not start with "ASD",
                // selection continues. In BLE mode the device is reselected by MAC. Otherwise the
                // row is marked for tracking, selected by tid, saved, and a state update is run.
                // For "ASD" types only the tid selection is kept.
                if(node==null || !UtilsField.getDevType(node).startsWith("ASD")) {
                    if(UtilsField.bleMode()){
                        UtilsField.updateSelDev(row.get("mac"));
                    }else{
                        row.set("track_info","1");
                        row.set("ontrack","1");
                        UtilsField.updateSelDev(row.get("tid"));
                        UtilsField.save();

                        CmdHelper.runUpdateState();
                    }
                    // A full redraw lets bind recompute vecl_selflg for every row, moving the
                    // selection mark.
                    _adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Holds the cell layout, the view id returned by ViewHelper.create, and the last position
     * bound to it.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{
        public ViewHolder(View itemView){
            super(itemView);
        }
        public MyRelativeLayout layout;
        public int vid = -1;
        public int tag = -1;
    }
}
