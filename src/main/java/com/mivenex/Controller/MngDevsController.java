/*
 * Shows a paged list of devices fetched by a server transaction and lets the user filter it
 * locally or search on the server. Rows live in the shared TreeNode `_rows`, and the screen draws
 * only a list of row keys (`_llcur`), which the adapter resolves back into `_rows`.
 * `viewDidAppear` or the buttons call `sendQuery` or `sendSearch`. Replies arrive in `onNotify`,
 * are routed by `sys_head.code` to `showList` or `showSearch`, and end in `updateData`, which
 * repaints on the UI thread. The filter buttons and the text box only switch `_llcur` between key
 * lists and repaint.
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
import android.widget.CheckBox;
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

/**
 * Rows are keyed by the keys of the reply's `rows` node. Every key list holds those keys, never
 * row copies, so a row edited in `_rows` shows up in every list that names it.
 */
public class MngDevsController extends ConfigController {
    /**
     * `_nall` counts the rows stored by `initList`. The other counters are only reset to zero
     * there.
     */
    int _nall;
    int _neng;
    int _nofl;
    int _nonl;
    int _npri;
    int _nauth;

    public static OnVeclChange mChange;
    private View _baseView;
    /**
     * Node in the global trans store named by `data_trans`. It holds the current page's rows under
     * their own keys, plus server search hits under keys with a `sch_` prefix.
     */
    private TreeNode _rows = null;
    private List<String> _list = new ArrayList<>();
    private List<String> _lstart = new ArrayList<>();
    private List<String> _lonl = new ArrayList<>();
    private List<String> _lofl = new ArrayList<>();
    private List<String> _lpri = new ArrayList<>();
    private List<String> _lauth = new ArrayList<>();
    private List<String> _lqry = new ArrayList<>();
    private List<String> _lsearch = new ArrayList<>();
    /**
     * Key list the adapter draws. It always aliases one of the lists above and is never a copy, so
     * refilling that list changes what the next `updateData` shows.
     */
    private List<String> _llcur = _list;
    /**
     * List that was on screen before text filtering began. It is restored, or falls back to
     * `_list`, when the query box is emptied.
     */
    private List<String> _llcur2;

    protected CheckBox _subchk;
    protected LImageButton _qbtn;
    protected LImageButton _pre;
    protected LImageButton _next;
    protected EditText _query;

    protected LImageButton _all;
    protected LImageButton _start;
    protected LImageButton _onl;
    protected LImageButton _ofl;
    protected LImageButton _privacy;
    protected LImageButton _auth;
    protected LImageButton _cur;
    protected PullLoadMoreRecyclerView _listView;
    protected ImageView _img;
    protected Context _context;
    TreeNode fields = new TreeNode();
    /**
     * Last text seen in the query box. `sendQuery` switches to a server search when this text is 4
     * or more characters long.
     */
    String _lsqry = "";
    long _lsupd = 0;
    /**
     * Time in ms of the last automatic query. `viewDidAppear` waits 5000 ms between retries while
     * nothing has loaded.
     */
    long _tqry = 0;
    /**
     * Zero-based page index, sent as `page_numer` and shown as index + 1.
     */
    int _page = 0;
    /**
     * Set to 1 while a search request is outstanding. `onNotify` accepts one `searchcode` reply
     * only while it is 1, so stray or repeated search replies are dropped.
     */
    int _search = 0;
    int _page_size = 30;
    /**
     * Number of pages, computed in `showList`. The next-page button stops at `_page_sum - 1`.
     */
    int _page_sum = 0;
    /**
     * Institution id the list was last loaded for. When `curiid` changes, the screen reloads at
     * once.
     */
    String _lsiid = "";
    protected RecyclerViewAdapter _adapter;
    private MyApplication _app;

    public interface OnVeclChange {
        void onChange();
    }

    public MngDevsController(Context context) {
        super(context);
        _context = context;
    }

    @Override
    public void viewDidLoad() {
        _trans = _vcfg.get("data_trans");
        _rows = UtilsApp.gsTrans().node(_trans);
        ControllerHelper.regNotify(this);
        // A configured page size below 10, for example 5, is raised to 10.
        _page_size = _vcfg.getInt("page_size");
        if (_page_size < 10)
            _page_size = 10;
        _page = 0;
        findView();
        initView();
        initTitleView();
        setBackground("form");
        setTouchBack(_listView, false);
        // Clearing `_loaded` makes the first `viewDidAppear` fetch page 0.
        _loaded = 0;
    }

    @Override
    public void viewDidAppear() {
        super.viewDidAppear();
        // When the institution changed, zeroing `_tqry` lets the check below pass at once instead
        // of waiting out the 5 s gap.
        if (!_lsiid.equals(UtilsField.config().get("curiid"))) {
            _lsiid = UtilsField.config().get("curiid");
            _loaded = 0;
            _tqry = 0;
        }
        // The screen fetches only while no list reply has arrived. For example, appearing again
        // 3000 ms after an unanswered query sends nothing.
        if (_loaded == 0 && System.currentTimeMillis() - _tqry > 5000) {
            _tqry = System.currentTimeMillis();
            _page = 0;
            sendQuery();
        }
    }

    @Override
    protected void findView() {
        super.findView();
        _root = this;
    }

    protected void initTitleView() {
        // With `titlebar.hide` set to "1`, no back handler is attached.
        if (_vcfg.get("titlebar.hide").equals("1"))
            return;
        _titleView.setBtnLeftOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unregisters before popping so that late replies no longer reach this controller.
                ControllerHelper.unregNotify(MngDevsController.this);
                ControllerHelper.popControler(false);
            }
        });
    }

    private void initView() {
        // The single-pass loop lets a failed `loadView`, meaning a non-zero result, skip all
        // widget wiring.
        do {
            if (loadView(0) != 0)
                break;
            IViewCreator creator = ViewHelper.getCreator(_vid, "listview");
            if (creator != null) {
                _listView = (PullLoadMoreRecyclerView) creator.getView();
                if (_listView != null) {
                    _adapter = new RecyclerViewAdapter(_context);
                    _listView.setAdapter(_adapter);
                    // Only pull-down refresh is enabled, so `onLoadMore` is never driven by a push
                    // and just logs.
                    _listView.setPullRefreshEnable(true);
                    _listView.setPushRefreshEnable(false);
                    _listView.setOnPullLoadMoreListener(new PullLoadMoreRecyclerView.PullLoadMoreListener() {
                        @Override
                        public void onRefresh() {
                            Log.e("adapter2", "onRefresh");
                            // Refresh re-queries the current page without resetting `_page`. The
                            // spinner is closed on a fixed timer whether or not a reply has come.
                            sendQuery();
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    _listView.setPullLoadMoreCompleted();
                                }
                            }, 2000); //2秒后执行Runnable中的run方法
                        }

                        @Override
                        public void onLoadMore() {
                            Log.e("adapter2", "onLoadMore");
                        }
                    });
                }
            }
            creator = ViewHelper.getCreator(_vid, "chksub");
            if (creator != null)
                _subchk = (CheckBox) creator.getView();
            creator = ViewHelper.getCreator(_vid, "qrybtn");
            if (creator != null) {
                _qbtn = (LImageButton) creator.getView();
                _qbtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String qry = _query.getText().toString();
                        // For example, "ab" resets to page 0 and runs the normal paged query,
                        // while "ab12" runs a server search.
                        if (qry.length() >= 4) {
                            sendSearch(qry);
                        } else {
                            _page = 0;
                            sendQuery();
                        }
                    }
                });
            }
            creator = ViewHelper.getCreator(_vid, "page_pre");
            if (creator != null) {
                _pre = (LImageButton) creator.getView();
                _pre.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The previous-page button never goes below page 0.
                        if (_page > 0) {
                            _page--;
                            sendQuery();
                        }
                    }
                });
            }
            creator = ViewHelper.getCreator(_vid, "page_next");
            if (creator != null) {
                _next = (LImageButton) creator.getView();
                _next.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // For example, with `_page_sum` 3 the next-page button stops at index 2.
                        // With 0 pages it does nothing.
                        if (_page < _page_sum - 1) {
                            _page++;
                            sendQuery();
                        }
                    }
                });
            }
            creator = ViewHelper.getCreator(_vid, "query");
            if (creator != null) {
                _query = (EditText) creator.getView();
                if (_query != null) {
                    // Left padding of 36 dp keeps the typed text clear of that strip of the field.
                    _query.setPadding(DensityUtil.dip2px(getContext(), 36), 0, 0, 0);
                    _query.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            String qry = s.toString();
                            // Repeated callbacks with unchanged text are ignored.
                            if (!_lsqry.equals(qry)) {
                                _lsqry = qry;
                                if (qry.length() > 0) {
                                    // Filtering is posted to run later, so `_lqry` may still hold
                                    // the previous matches for one repaint. `initQuery` repaints
                                    // again when it finishes.
                                    MyApplication.postRunable(new Runnable() {
                                        @Override
                                        public void run() {
                                            initQuery(qry);
                                        }
                                    });
                                    // The previous list is saved only on entering query mode.
                                    // Without this check, later keystrokes would overwrite the
                                    // saved list with `_lqry` itself.
                                    if (_llcur != _lqry)
                                        _llcur2 = _llcur;
                                    _llcur = _lqry;
                                } else {
                                    // Clearing the text goes back to the list saved before
                                    // typing, or to all rows when none was saved.
                                    _llcur = _llcur2;
                                    _llcur2 = null;
                                    if (_llcur == null)
                                        _llcur = _list;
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
            if (creator != null) {
                _all = (LImageButton) creator.getView();
                _all.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each filter button writes its index (0 to 5) into `cursel` in `fields`
                        // and points `_llcur` at its own list. `updateData` then pushes both.
                        fields.set("cursel", "0");
                        _cur = _all;
                        _llcur = _list;
                        updateData();
                    }
                });
            }

            creator = ViewHelper.getCreator(_vid, "eng");
            if (creator != null) {
                _start = (LImageButton) creator.getView();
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

            creator = ViewHelper.getCreator(_vid, "onl");
            if (creator != null) {
                _onl = (LImageButton) creator.getView();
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

            creator = ViewHelper.getCreator(_vid, "ofl");
            if (creator != null) {
                _ofl = (LImageButton) creator.getView();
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

            creator = ViewHelper.getCreator(_vid, "pri");
            if (creator != null) {
                _privacy = (LImageButton) creator.getView();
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

            creator = ViewHelper.getCreator(_vid, "auth");
            if (creator != null) {
                _auth = (LImageButton) creator.getView();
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

            // With `query` set to "1", the screen opens on `_lqry`, which stays empty until text
            // is typed. Otherwise, if an all button exists, it opens on the full list. If neither
            // holds, `_cur` stays null and `_llcur` stays `_list`.
            if (_vcfg.get("query").equals("1")) {
                _cur = _all;
                _llcur = _lqry;
                fields.set("cursel", "0");
            } else if (_all != null) {
                _cur = _all;
                _llcur = _list;
                fields.set("cursel", "0");
            }
            ViewHelper.updateField(_vid, fields);
            return;
        } while (false);
    }

    public void showList(TreeNode data) {
        // Rows are split off and erased before the copy, so `fields` keeps only summary values
        // such as `total`.
        initList(data.node("rows"));
        data.erase("rows");
        fields.copy(data);
        fields.set("page_size", "" + _page_size);
        // Rounds up. For example, total 65 with page size 30 gives 3 pages, and total 0 gives 0.
        _page_sum = (int) Math.ceil(fields.getInt("total") * 1.0 / _page_size);
        // Displays as, for example, page 2 of 3 when `_page` is 1 and `_page_sum` is 3. The next
        // line shows the page size and the item total.
        fields.set("page_inf", "第" + (_page + 1) + "/共" + _page_sum + "页");
        fields.set("total_inf", _page_size + "每页/共" + fields.get("total") + "条");
        updateData();
    }

    public void showSearch(TreeNode data) {
        TreeNode rows = data.node("rows");
        Iterator<String> it = rows.enumerator(-1).iterator();
        _lsearch.clear();
        while (it.hasNext()) {
            String key = it.next();
            TreeNode one = rows.node(key);
            // The `sch_` prefix keeps search hits from overwriting page rows that have the same
            // key. `initList` clears them together with everything else.
            key = "sch_" + key;
            _lsearch.add(key);
            // Lifts the `info` child's fields up into the row, then drops the child. Rows missing
            // a product name fall back to `prod_id`, and rows missing `st.lloc.sdt` get "0".
            one.copy(one.node("info"));
            one.erase("info");
            if (one.get("prod_name").isEmpty())
                one.set("prod_name", one.get("prod_id"));
            if (one.get("st.lloc.sdt").isEmpty())
                one.set("st.lloc.sdt", "0");
            _rows.node(key).copy(one);
        }
        _llcur = _lsearch;
        updateData();
    }

    public void initQuery(String qry) {
        // Local filter over every key in `_rows`, including any `sch_` rows. A key matches on a
        // case-sensitive substring of `prod_name`, `tid` or `dev_name`. `continue` keeps a key
        // from being added twice when it matches several fields.
        Iterator<String> it = _rows.enumerator(-1).iterator();
        _lqry.clear();
        while (it.hasNext()) {
            String key = it.next();
            TreeNode one = _rows.node(key);
            if (one.get("prod_name").contains(qry)) {
                _lqry.add(key);
                continue;
            }
            if (one.get("tid").contains(qry)) {
                _lqry.add(key);
                continue;
            }
            if (one.get("dev_name").contains(qry)) {
                _lqry.add(key);
            }
        }
        updateData();
    }

    public void sendSearch(String qry) {
        String action = _vcfg.get("action_search");
        // With no search action or no search code, the method returns before setting `_search`, so
        // no reply is expected.
        if (action.isEmpty() || _vcfg.get("searchcode").isEmpty())
            return;
        _search = 1;
        TreeNode attr = UtilsApp.gsSwap().node(_vcfg.get("searchcode"));
        attr.set("query", qry);
        attr.set("type", "prod");
        if (_subchk != null && _subchk.isChecked()) {
            attr.set("chksub", "1");
            // A checked sub box prefixes the mode. For example, mode "dev" becomes "_alldev".
            // `sendQuery` applies the same rule.
            attr.set("mode", "_all" + _vcfg.get("mode"));
        } else {
            attr.set("chksub", "0");
            attr.set("mode", _vcfg.get("mode"));
        }
        CmdHelper.callAction(action, -1, "");
    }

    public void sendQuery() {
        showList(new TreeNode());   // 清理原有数据
        // After the display is emptied, text of 4 or more characters turns the refresh into a
        // server search.
        if (_lsqry.length() >= 4) {
            sendSearch(_lsqry);
            return;
        }

        TreeNode query = UtilsApp.gsSwap().node(_vcfg.get("txncode"));
        query.set("inst_id", UtilsField.config().get("curiid"));
        query.set("role_grp", UtilsField.config().get("role_grp"));
        query.set("page_numer", _page);
        // The server is asked for a total only on page 0.
        query.set("get_total", _page == 0 ? "1" : "0");
        query.set("suffix", "00");
        query.set("page_size", "" + _page_size);
        fields.set("page_size", "" + _page_size);
        if (_subchk != null && _subchk.isChecked()) {
            query.set("chksub", "1");
            query.set("mode", "_all" + _vcfg.get("mode"));
        } else {
            query.set("chksub", "0");
            query.set("mode", _vcfg.get("mode"));
        }
        // Sends the request. The reply returns through `onNotify` under `txncode`.
        CmdHelper.viewAction(_vid, _widget, _vcfg, null, _trans);
    }

    public void initList(TreeNode data) {
        // Replaces all of `_rows`, including earlier `sch_` rows, and rebuilds `_list` in the
        // reply's key order.
        long ctm = System.currentTimeMillis() / 1000;
        _rows.clear();
        _rows.copy(data);
        Iterator<String> it = _rows.enumerator(-1).iterator();
        _list.clear();
        _lofl.clear();
        _lonl.clear();
        _lstart.clear();
        _lpri.clear();
        _lauth.clear();
        _nall = _neng = _nofl = _npri = _nonl = _nauth = 0;
        while (it.hasNext()) {
            String key = it.next();
            TreeNode one = _rows.node(key);
            _list.add(key);
            one.copy(one.node("info"));
            one.erase("info");
            // Untitled rows get a name built from the device name and tid. For example, "Pump" and
            // "A1" give "Pump(A1)".
            if (one.get("prod_name").isEmpty()) {
                one.set("prod_name", one.get("dev_name") + "(" + one.get("tid") + ")");
            }
            _nall++;
        }
        // Any filter or search view is dropped: the new page always opens on the full list.
        _llcur = _list;
    }

    public void updateData() {
        // Runs on the main thread because callers include reply callbacks and posted runnables. It
        // pushes `fields` first, then the current key list.
        MainActivity._mainAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewHelper.updateField(_vid, fields);
                _adapter.addAllData(_llcur);
            }
        });
    }

    long ut = 0;

    @Override
    public void refreshData(int type, TreeNode param) {
        long ctm = System.currentTimeMillis();
        // Throttles calls. Within 1500 ms of the last full repaint, only the fields are refreshed.
        // For example, with `ut` at 10000, a call at 11000 updates fields only, and a call at
        // 11600 repaints the list.
        if (ctm - ut < 1500) { // 节流功能
            ViewHelper.updateField(_vid, fields);
            return;
        }
        ut = ctm;
        updateData();
    }

    @Override
    public void onNotify(TreeNode param, TreeNode cbMsg) {
        TreeNode body = cbMsg.node("body");
        String code = cbMsg.get("sys_head.code");
        // Page replies mark the screen loaded, which stops automatic queries in `viewDidAppear`.
        if (code.equals(_vcfg.get("txncode"))) {
            showList(body);
            _loaded = 1;
        } else if (code.equals(_vcfg.get("searchcode"))) {
            if (_search == 1) {
                _search = 0;
                showSearch(body);
            }
        }
    }

    //+ 列表适配器
    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Context mContext;
        private LayoutInflater mInflater;
        private List<String> dataList = new ArrayList<>();

        public RecyclerViewAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Copies the keys into the adapter's own list, so clearing the controller's lists leaves
         * the rows on screen until the next call.
         */
        public void addAllData(List<String> list) {
            dataList.clear();
            // 将数据添加到原有列表
            dataList.addAll(list);
            // 通知数据已经改变
            notifyDataSetChanged();
            Log.e("rows devsupd", "" + dataList.size());
        }

        /**
         * Appends after the current items and notifies only the new range, starting at the old
         * size.
         */
        public void addData(List<String> list) {
            int size = dataList.size();
            // 将数据添加到原有列表
            dataList.addAll(list);
            Log.e("rows devsupd", "" + dataList.size());
            // 通知数据的插入
            notifyItemRangeChanged(size, list.size());
        }

        public void clearData() {
            dataList.clear();
        }

        @Override
        public int getItemViewType(int position) {
            if (position < dataList.size()) {
                int type = -1;
                TreeNode one = _rows.node(dataList.get(position));
                // With `tbcell_field` set, the row's value of that field becomes the view type,
                // mapped through `dict` when present. Without it, the type is -1.
                if (!_vcfg.get("tbcell_field").isEmpty()) {
                    if (_vcfg.has("dict")) {
                        type = _vcfg.node("dict").getInt(one.get(_vcfg.get("tbcell_field")));
                        Log.e("tbcell_field1", "" + type);
                        return type;
                    } else {
                        type = one.getInt(_vcfg.get("tbcell_field"));
                        Log.e("tbcell_field", "" + type);
                        return type;
                    }
                }
            }
            return -1;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            Rect frame = new Rect();
            Log.e("adapter2", "onCreateViewHolder" + dataList.size());
            String id = _vcfg.get("cell_widget");
            if (id.isEmpty()) return null;
            // The type picks the cell widget. For example, `cell_widget` "cell" with type 2 uses
            // "cell2". Type -1 uses "cell" itself.
            if (viewType >= 0)
                id += viewType;
            TreeNode cfg = _widget.node(id);
            MyRelativeLayout layout = new MyRelativeLayout(MngDevsController.this.getContext());
            ViewHolder holder = new ViewHolder(layout);
            // 创建一个RelativeLayout.LayoutParams对象
            holder.layout = layout;
            holder.layout._iw = MainActivity.width();
            // Cell height is scaled to the screen width while keeping the widget's shape. For
            // example, a 360x90 widget on a 1080-wide screen is 270 high.
            holder.layout._ih = cfg.getInt("height") * holder.layout._iw / cfg.getInt("width");
            holder.layout._vw = cfg.getInt("width");
            holder.layout._vh = cfg.getInt("height");
            RelativeLayout.LayoutParams parllm = new RelativeLayout.LayoutParams(holder.layout._iw, holder.layout._ih);
            holder.layout.setLayoutParams(parllm);
            // The id returned here is what `onBindViewHolder` uses to bind row data into this
            // cell.
            holder.vid = ViewHelper.create(_widget, cfg, layout, frame);
            String image = _vcfg.get("background.image");
            // "transparent" uses the transparent drawable, an `@` name is looked up as a resource,
            // and any other value is loaded as an image. Without an image, `background.layer`
            // styles the cell's `background` child if present, or else the cell.
            if (image.equalsIgnoreCase("transparent")) {
                holder.layout.setBackgroundResource(R.drawable.transparent);
            } else if (!image.isEmpty()) {
                holder.layout.setBackgroundResource(0);
                if (image.charAt(0) == '@') {
                    int resId = ResUtil.getDraw(image);
                    if (resId > 0)
                        holder.layout.setBackgroundResource(resId);
                } else {
                    holder.layout.setBackground(ImageLoader.getDrawable(MainActivity.topActivity(), image));
                }
            } else if (_vcfg.has("background.layer")) {
                IViewCreator creator = ViewHelper.getCreator(holder.vid, "background");
                if (creator != null) {
                    creator.getView().setBackground(DensityUtil.getLayerPress(_vcfg.node("background.layer")));
                } else {
                    holder.layout.setBackground(DensityUtil.getLayerStatus(_vcfg.node("background.layer")));
                }
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
            Log.e("adapter2", "onBindViewHolder payloads" + dataList.size());
            super.onBindViewHolder(holder, position, payloads);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            Log.e("adapter2", "onBindViewHolder" + dataList.size());
            ViewHolder holder = (ViewHolder) viewHolder;
            long ctm = System.currentTimeMillis() / 1000;
            if (dataList.size() <= i)
                return;
            // Points the cell at the row's path in the trans store, `_trans` + "." + key.
            ViewHelper.setTrans(holder.vid, _trans + "." + dataList.get(i));
            TreeNode node = _rows.node(dataList.get(i));
            // `eddt` is compared against the current time in seconds. For example, `eddt` 1000 at
            // time 2000 sets "0", and anything not earlier sets "1".
            if (node.getLong("eddt") < ctm)
                node.set("order_lef_st", "0");
            else
                node.set("order_lef_st", "1");
            ViewHelper.updateField(holder.vid, node);
            // Written after the fields are pushed, so this bind itself does not display it.
            node.set("row_idx", "" + i);
        }

        @Override
        public int getItemCount() {
            // Reports zero items when no cell widget is configured, so `onCreateViewHolder` is
            // never asked for a cell it would return as null.
            return _vcfg.get("cell_widget").isEmpty() ? 0 : dataList.size();
        }

    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Stays -1 until `onCreateViewHolder` creates the cell's views.
         */
        public int vid = -1;
        public MyRelativeLayout layout;

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
    //- 列表适配器
}
