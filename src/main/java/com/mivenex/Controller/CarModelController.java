/*
 * Drives a three-level brand, series and model picker: a RecyclerView list with a letter index
 * bar, stepped through by list taps and the title bar's back button. _page holds the level on
 * screen. A tap stores the picked text in _sbrand, _sseries or _smodel, retitles the bar and calls
 * doQuery for the next level. The reply comes back through onNotify, which hands body.rows to the
 * adapter on the UI thread. The config's source key chooses between update actions and device
 * actions for each query. Picking a model, or a brand when brand is set to only, writes the picks
 * into the fields of the view _ori_vid and pops the controller.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gjiazhe.wavesidebar.ContactsAdapter;
import com.gjiazhe.wavesidebar.WaveSideBar;
import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TitleBarView;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.jbs.R;

public class CarModelController extends ConfigController {
    private RecyclerView rvContacts;
    private WaveSideBar sideBar;
    private ContactsAdapter _adapter;
    private ListView mListView;

    /**
     * _page is the level now listed (brand, series or model); _mode is set to brand in initView
     * and is only read by the back button.
     */
    String _mode, _page;
    /**
     * Picks made in this session: empty means none yet, so doQuery falls back to the values in the
     * original view's fields, and "-" marks a level skipped by brand-only mode.
     */
    String _sbrand = "", _sseries = "", _smodel = "";

    AdapterView.OnItemClickListener onItemclick = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> arg0, View arg1,
                                int arg2, long arg3) {
            if (_page.equals("brand"))  {
                _sbrand = _adapter.getItemText(arg2);
                _titleView.setTitleText(Lang.get("lang.device.info.series"));
                // With brand set to only, one tap ends the pick: series and model become "-" and
                // _page returns to brand before onFinish writes them.
                if (_vcfg.get("brand").equals("only")) {
                    _page = "brand"; _sseries = "-"; _smodel = "-"; onFinish();
                } else {
                    // _page is set before the query; doQuery sets it again under the update
                    // source, and the 201212 reply sets it under the device source.
                    _page = "series"; doQuery("series");
                }
            }
            else if (_page.equals("series")) {
                _sseries = _adapter.getItemText(arg2);
                _titleView.setTitleText(Lang.get("lang.device.info.model"));
                _page = "model"; doQuery("model");
            }
            else {
                _smodel = _adapter.getItemText(arg2);
                // A model tap is the last level, so _page returns to brand before onFinish writes
                // all three picks and pops.
                _page = "brand"; onFinish();
            }
        }
    };

    public CarModelController(Context  context) {
        super(context);
        this._context = context;
    }

    @Override
    public String getName() { return this.getClass().getSimpleName(); }

    @Override
	public void viewDidLoad() {
        // findView must run first, because initView lays out and wires the views it creates;
        // initTitleView then hooks the back button on the new _titleView.
        findView(); initView();
        initTitleView();
        _loaded = 0;
	}

    @Override
    protected void findView() {
        // Clearing first keeps a repeated findView from stacking a second title bar and list on
        // top of the first.
        this.removeAllViews();
        _root = this;
        _bgimg = new ImageView(getContext());
        _titleView = new TitleBarView(getContext());
        _layout = new MyRelativeLayout(getContext());
        this.rvContacts = new RecyclerView(getContext());
        this.sideBar = new WaveSideBar(getContext());
        this.addView(_titleView);
        this.addView(_layout);
        _layout.addView(this.rvContacts);
        _layout.addView(this.sideBar);

        RelativeLayout.LayoutParams param =  new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        param.leftMargin = 0;
        param.topMargin = 0;
        param.width = ConfigActivity._width;
        param.height = ConfigActivity.appheight();
        this.setLayoutParams(param);

        this.setBackgroundColor(this.getResources().getColor(R.color.white));

        // Inserted at index 0, the background image sits beneath the title bar and list added
        // earlier.
        this.addView(_bgimg, 0, param);
        setBackground("form");

        _root = this;
    }

    /**
     * Back walks one level up instead of closing. With _mode left at brand, the model page
     * retitles and queries series, the series page does the same for brand, and the brand page
     * pops.
     */
    protected void initTitleView() {
        _titleView.setBtnLeftOnclickListener (view->{
            if (_page.equals("model")) {
                if (_mode.equals("model")) {
                    ControllerHelper.popControler(false);
                } else {
                    _titleView.setTitleText(Lang.get("lang.device.info.series"));
                    doQuery("series");
                }
            }
            else if (_page.equals("series")) {
                if (_mode.equals("series")) {
                    ControllerHelper.popControler(false);
                } else if (_mode.equals("model")) {
                    ControllerHelper.popControler(false);
                } else {
                    _titleView.setTitleText(Lang.get("lang.device.info.brand"));
                    doQuery("brand");
                }
            } else {
                ControllerHelper.popControler(false);
            }
        });
    }

    private void initView() {
        Rect r = new Rect();
        int ht0;

        ht0 =  (int) this.getResources().getDimension(R.dimen.fragment_title_head);

        // Without a context nothing is laid out or wired, and the adapter stays null.
        if (_context == null) return;

        // the configured title height only applies when it is taller than the default
        if (_vcfg.has("titlebar.layout.height"))  {
            // The configured height is in dip; for example, 60 dip on a density-2 screen gives 120
            // px, used only if it beats the default dimension.
            int ht1 = DensityUtil.dip2px(this.getContext(), _vcfg.getInt("titlebar.layout.height"));
            if (ht1 > ht0) ht0 = ht1;
        }

        _mode = "brand"; _page = "brand";

        // A configured background image replaces the list's own background; an empty value keeps
        // the default.
        String s = _vcfg.get("background.image");
        if (!s.isEmpty()) {
            rvContacts.setBackgroundResource(0);
            rvContacts.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), s));
        }

        RelativeLayout.LayoutParams param;

        param =  new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // In full screen the title bar also covers the status bar, so its view is _sttop + ht0
        // tall while the content rect passed to initView stays ht0 tall.
        if (ScreenUtil.showFullScreen()) {
            param.leftMargin = 0;
            param.topMargin = 0;
            param.width = ConfigActivity._width;
            param.height = ConfigActivity._sttop + ht0;
        } else {
            param.leftMargin = 0;
            param.topMargin = 0;
            param.width = ConfigActivity._width;
            param.height = ht0;
        }

        _titleView.setLayoutParams(param);
        r.left = 0;
        r.top = 0;
        r.right = ConfigActivity._width;
        r.bottom = ht0;
        _titleView.initView(r);
        _titleView.setConfig(this, _vcfg);

        param =  new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        param.leftMargin = 0;
        // _layout starts below the ht0-high title area and fills the rest of the app height.
        param.topMargin = ht0;
        param.width = ConfigActivity._width;
        param.height = ConfigActivity.appheight() - ht0;
        _layout.setLayoutParams(param);

        param =  new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // In full screen the list moves down by _sttop inside _layout and shrinks by the same
        // amount, so its top meets the bottom of the taller title bar and its bottom stays at the
        // app height.
        if (ScreenUtil.showFullScreen()) {
            param.leftMargin = 0;
            param.topMargin = ConfigActivity._sttop;
            param.width = ConfigActivity._width;
            param.height = ConfigActivity.appheight() - ht0 - ConfigActivity._sttop;
        } else {
            param.leftMargin = 0;
            param.topMargin = 0;
            param.width = ConfigActivity._width;
            param.height = ConfigActivity.appheight() - ht0;
        }
        rvContacts.setLayoutParams(param);

        param =  new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The index bar spans the same height as the list, inset on the left and narrowed by the
        // DensityUtil.px2dip values of 8 and 16.
        if (ScreenUtil.showFullScreen()) {
            param.leftMargin = DensityUtil.px2dip(this.getContext(), 8.0F);
            param.topMargin = ConfigActivity._sttop;
            param.width = ConfigActivity._width - DensityUtil.px2dip(this.getContext(), 16.0F);
            param.height = ConfigActivity.appheight() - ht0 - ConfigActivity._sttop;
        } else {
            param.leftMargin = DensityUtil.px2dip(this.getContext(), 8.0F);
            param.topMargin = 0;
            param.width = ConfigActivity._width - DensityUtil.px2dip(this.getContext(), 16.0F);
            param.height = ConfigActivity.appheight() - ht0;
        }
        sideBar.setLayoutParams(param);

        // The adapter builds its rows from the cell config at widget.tableView.carbrand in
        // _widget.
        this._adapter = new ContactsAdapter(_widget, "widget.tableView.carbrand");

        this.rvContacts.setLayoutManager(new LinearLayoutManager(this.getContext()));
        this.rvContacts.setAdapter(_adapter);

        // item click listener
        _adapter.setOnItemClickListener(onItemclick);

        this.sideBar.setOnSelectIndexItemListener(new WaveSideBar.OnSelectIndexItemListener() {
            @Override
            public void onSelectIndexItem(String index) {
                // Walks the rows in enumeration order, counting positions, and scrolls the first
                // row whose idx equals the tapped letter to the top. For example, with idx values
                // A, A, B, tapping B gives i = 2. If no row matches, the list does not move.
                TreeNode nd =  _adapter.getData();

                int i = 0;

                for (String key : nd.enumerator(-1)) {
                    if (nd.node(key).get("idx").equals(index)) {
                        ((LinearLayoutManager) rvContacts.getLayoutManager()).scrollToPositionWithOffset(i, 0);
                        break;
                    }

                    i++;
                }
            }
        });
    }

    private void onFinish() {
        TreeNode nd0 = new TreeNode();

        // Fields are written back only when the picker was opened from a view. The view's current
        // values are read first and only non-empty picks overlay them, so unpicked levels keep
        // their old values. The controller pops in either case.
        if (_ori_vid > 0) {
            ViewHelper.setField(_ori_vid, nd0);

            if (!_sbrand.isEmpty()) nd0.set("vel_brand", _sbrand);
            if (!_sseries.isEmpty()) nd0.set("vel_series", _sseries);
            if (!_smodel.isEmpty()) nd0.set("vel_model", _smodel);

            ViewHelper.updateField(_ori_vid, nd0);
        }

        ControllerHelper.popControler(false);
    }

    @Override
    public void viewDidAppear() {
        super.viewDidAppear();

        // Registered on each appearance and unregistered in viewDidDisappear, so replies reach
        // onNotify only while the picker is shown.
        ControllerHelper.regNotify(this);

        // Throttles queries: reappearing 2500 ms after the last query skips it, while 3500 ms
        // later re-queries the level in _page.
        if ((_vcfg != null) && ((System.currentTimeMillis() - queryTime) > 3000)) {
            queryTime = System.currentTimeMillis();

            doQuery("");
        }
    }

    /**
     * Time in ms of the last appearance-triggered query; starting at 0 makes the first appearance
     * always query.
     */
    public long queryTime = 0;

    /**
     * Queries the level named by s, or the level in _page when s is empty.
     */
    public void doQuery(String s) {
        TreeNode nd0 = new TreeNode();
        TreeNode nd = UtilsApp.gsSwap();
        String mode = _vcfg.get("source");

        // nd0 holds the original view's current field values, so a brand or series not picked in
        // this session can fall back to vel_brand or vel_series there.
        if (_ori_vid > 0) {
            ViewHelper.setField(_ori_vid, nd0);
        }

        if (s.isEmpty()) s = _page;

        // The update source sets _page right away and passes file_type; the device source leaves
        // _page to be set by the reply code in onNotify.
        if (mode.equals("update")) {
            _page = s;
            nd.set("car.file_type", _vcfg.get("file_type"));

            if (s.equals("series")) {
                if (_sbrand.isEmpty())
                    nd.set("car.brand", nd0.get("vel_brand"));
                else
                    nd.set("car.brand", _sbrand);

                CmdHelper.ctrlAction(_widget, "actions.update.101418_series",  -1, _trans);
            } else if (s.equals("model")) {
                // With no series picked, both brand and series come from the view's fields;
                // otherwise both come from this session's picks.
                if (_sseries.isEmpty()) {
                    nd.set("car.brand", nd0.get("vel_brand"));
                    nd.set("car.series", nd0.get("vel_series"));
                } else {
                    nd.set("car.brand", _sbrand);
                    nd.set("car.series", _sseries);
                }

                CmdHelper.ctrlAction(_widget, "actions.update.101418_model", -1, _trans);
            } else {
                CmdHelper.ctrlAction(_widget, "actions.update.101418_brand", -1, _trans);
            }
        }
        else {
            if (s.equals("series")) {
                if (_sbrand.isEmpty())
                    UtilsApp.gsSwap().set("car.brand", nd0.get("vel_brand"));
                else
                    UtilsApp.gsSwap().set("car.brand", _sbrand);

                CmdHelper.ctrlAction(_widget, "actions.device.201212",  -1, _trans);
            } else if (s.equals("model")) {
                // The device model query sets only car.series in the gsSwap tree; car.brand keeps
                // whatever value is already there.
                if (_sseries.isEmpty())
                    UtilsApp.gsSwap().set("car.series", nd0.get("vel_series"));
                else
                    UtilsApp.gsSwap().set("car.series", _sseries);

                CmdHelper.ctrlAction(_widget, "actions.device.201213",  -1, _trans);
            } else {
                CmdHelper.ctrlAction(_widget, "actions.device.201211",  -1, _trans);
            }
        }
    }

    @Override
    public void viewDidDisappear() {
        super.viewDidDisappear();

        ControllerHelper.unregNotify(this);
    }

    @Override
    public void refreshData(int vid, TreeNode nd) {

    }

    /**
     * Replies are matched on sys_head.code. 101418 reloads the list under every mode without
     * touching _page. 201211, 201212 and 201213 reload it and set _page to brand, series or model.
     */
    @Override
    public void onNotify(TreeNode node, TreeNode n) {
        TreeNode nd;
        String mode = _vcfg.get("mode");

        if (_vcfg != null) {
            nd = n.node("body");

            String code = _vcfg.get("txncode");

            code = n.get("sys_head.code");

            if (code.equals("101418")) {
                if (mode.equals("series")) {
                    if (_adapter != null) {
                        // The adapter change is posted to the UI thread through
                        // MainActivity.runUiThread.
                        MainActivity.runUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _adapter.setData(n.node("body.rows"));
                            }
                        });
                    }
                } else if (mode.equals("model")) {
                    if (_adapter != null) {
                        MainActivity.runUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _adapter.setData(n.node("body.rows"));
                            }
                        });
                    }
                } else {
                    if (_adapter != null) {
                        MainActivity.runUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _adapter.setData(n.node("body.rows"));
                            }
                        });
                    }
                }
            } else  if (code.equals("201211")) {
                if (_adapter != null) {
                    MainActivity.runUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _adapter.setData(n.node("body.rows"));
                        }
                    });
                }

                // _page changes at once on the calling thread, which can be before the posted
                // setData has run.
                _page = "brand";
            } else if (code.equals("201212")) {
                if (_adapter != null) {
                    MainActivity.runUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _adapter.setData(n.node("body.rows"));
                        }
                    });
                }

                _page = "series";
            } else if (code.equals("201213")) {
                if (_adapter != null) {
                    MainActivity.runUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _adapter.setData(n.node("body.rows"));
                        }
                    });
                }

                _page = "model";
            }
        }
    }
}
