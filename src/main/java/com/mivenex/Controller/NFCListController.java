/*
 * Shows the current device's NFC entries as a list and keeps that list in step with device
 * replies. When the view appears, it seeds placeholder rows into the device's "nfcs" node (or into
 * the global swap node when no device is selected) if that node is empty, then renders through
 * setData and sends the 303169 query. devQruery repeats the configured didAppear action no more
 * than once per three seconds. onNotify routes each packet by sys_head.code: whole-list replies
 * refill the rows, while update, add and delete codes patch the single row found at position idx.
 * setData rebuilds the key order on the UI thread and mirrors the rows into the transaction node
 * named by _trans, which each cell is bound to.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.jbs.R;

import java.util.ArrayList;
import java.util.List;

public class NFCListController extends ConfigController {
    /**
     * Set in initView from the "listview" creator and left null when that creator does not exist;
     * _adapter is created only in the same case.
     */
    private ListView _list_view;
    private MyListAdapter _adapter;
    /**
     * Rows currently shown; setData points it at the device's "nfcs" node, or at an empty node
     * when there is no device.
     */
    protected TreeNode _rows = new TreeNode();
    /**
     * Keys of _rows in enumeration order: a list position, and the idx carried in update, add and
     * delete packets, both index into this list.
     */
    private List<String> _list = new ArrayList<String>();
    /**
     * Time of the last devQruery action; it starts at 0, so the first call always sends.
     */
    public long queryTime = 0;

    public NFCListController(Context context) {
        super(context);
        _context = context;
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }
    @Override
    public void onResize() {
        onResizeView(0);        //重新布局
        setBackground("form");  //设置背景
        ViewHelper.onResize(_vid);   //设置界面参数
    }
    @Override
    public void viewDidLoad() {
        // Names the transaction node that setData fills and that each cell binds to through
        // setTrans(_trans + "." + key).
        _trans = "nfcs";
        setDevQuery(1);
        _vcfg.set("qry_delay","3000");
        _rows = UtilsApp.gsTrans().node(_trans);
        // Starts from an empty transaction node so no stale rows show before the first setData.
        _rows.clear();
        findView();
        initView();
        initFormTitleView();
        setBackground("form");

        ControllerHelper.regNotify(this);
        setTouchBack(_list_view, false);
    }
    private void initView()
    {
        // loadView runs first so the "listview" creator exists for _vid.
        loadView(0);
        IViewCreator ic = ViewHelper.getCreator(_vid, "listview");
        if (ic != null) {
            _list_view = (ListView) ic.getView();
            _adapter = new MyListAdapter(_context);
            _list_view.setAdapter(_adapter);
            // A transparent divider leaves no visible lines between cells.
            _list_view.setDivider(new ColorDrawable(Color.TRANSPARENT));
        }
    }
    @Override
    public void viewDidAppear() {
        if (_vcfg != null) {
            TreeNode dev = UtilsField.curdev();
            long ts = System.currentTimeMillis();
            TreeNode nfcs;
            if (dev != null) {
                nfcs = dev.node("nfcs");
            }else {
                nfcs = UtilsApp.gsSwap();
            }
            // Seeds seven rows only when the node is empty: positions 0-4 become "Android 00" to
            // "Android 04" and 5-6 become "Apple 05" and "Apple 06", all with status "0" and
            // create_date in seconds. With no device they go into gsSwap, but setData(null) then
            // shows an empty list.
            if (nfcs.size() == 0) {
                for (int i = 0; i < 5; i++) {
                    nfcs.set("[" + i + "].idx", String.format("%02X", i));
                    nfcs.set("[" + i + "].status", "0");
                    nfcs.set("[" + i + "].nfc_name", String.format("Android %02X", i));
                    nfcs.set("[" + i + "].create_date", "" + (ts / 1000));
                }
                for (int i = 5; i < 7; i++) {
                    nfcs.set("[" + i + "].idx", String.format("%02X", i));
                    nfcs.set("[" + i + "].status", "0");
                    nfcs.set("[" + i + "].nfc_name", String.format("Apple %02X", i));
                    nfcs.set("[" + i + "].create_date", "" + (ts / 1000));
                }
            }
            setData(dev);
            // Stays 0 until the 303169 reply arrives in onNotify, which sets it to 1.
            _loaded = 0;
            CmdHelper.ctrlAction(_widget, "actions.device.303169", _vid, _trans);
        }
        super.viewDidAppear();
    }

    @Override
    public void devQruery() {
        if (UtilsField.bleMode()) return;  //ble mode not query

        // Throttle example: with queryTime 10000, a call at 12500 is skipped and a call at 13001
        // sends and stores 13001.
        if (System.currentTimeMillis() - queryTime > 3000) {
            queryTime = System.currentTimeMillis();
            String action = _vcfg.get("didAppear");
            if (!action.isEmpty()) {
                CmdHelper.ctrlAction(_widget, action, _vid, _trans);
            }
        }
    }
    @Override
    public void viewDidDisappear() {
        super.viewDidDisappear();
    }
    @Override
    public void onNotify(TreeNode dev, TreeNode pktnode) {
        TreeNode body = pktnode.node("body");
        String code = pktnode.get("sys_head.code");
        // The txncode reply replaces the whole list with body.rows.
        if (code.equals(_vcfg.get("txncode"))){
            dev = UtilsField.curdev();
            System.currentTimeMillis();
            if (dev != null) {
                TreeNode nfcs = dev.node("nfcs");
                // Clearing before the copy drops rows that are missing from the reply.
                nfcs.clear();
                nfcs.copy(body.node("rows"));   //接收子设备多个nfc
                setData(dev);
            }
        }else if (code.equals("303169")) {
            _loaded = 1;
            dev = UtilsField.curdev();
            if (dev != null) {
                // The 303169 reply copies body.nfcs in without clearing first, unlike the txncode
                // branch.
                dev.node("nfcs").copy(body.node("nfcs")); //接收主设备多个nfc
                setData(dev);
            }
        } else if (code.equals(_vcfg.get("updcode")) ||code.equals(_vcfg.get("updcode2")) ||code.equals(_vcfg.get("updcode3"))){
            if (!body.get("idx").isEmpty()) {
                int idx = body.getInt("idx");
                // idx is a position in _list, not a key: with 3 rows, idx 3 or more is dropped.
                if (_list.size() > idx) {
                    TreeNode row = _rows.node(_list.get(idx));
                    row.copy(body);
                    //updated nfc info
                    MainActivity.runUiThread(new Runnable() {
                        public void run() {
                            _adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        } else if (code.equals(_vcfg.get("addcode"))){
            if (!body.get("idx").isEmpty()) {
                int idx = body.getInt("idx");
                if (_list.size() > idx) {
                    TreeNode row = _rows.node(_list.get(idx));
                    // Add marks the row with status "1"; delete below sets it back to "0", the
                    // same value the seeded rows start with.
                    row.set("status", "1");
                    //updated nfc status
                    MainActivity.topActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            _adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        } else if (code.equals(_vcfg.get("delcode"))){
            if (!body.get("idx").isEmpty()) {
                int idx = body.getInt("idx");
                if (_list.size() > idx) {
                    TreeNode row = _rows.node(_list.get(idx));
                    row.set("status", "0");
                    //updated nfc status
                    MainActivity.topActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            _adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }
    }

    //设置主设备nfc
    public void setData(final TreeNode dev)
    {
        // All writes to _list and _rows happen inside this UI-thread runnable, so the adapter,
        // which also runs on the UI thread, does not read them partway through a change.
        MainActivity.topActivity().runOnUiThread(new Runnable() {
            public void run() {
        _list.clear();
        if (dev != null)
            _rows = dev.node("nfcs");
        else
            _rows = new TreeNode();

        // Clearing and then copying leaves no rows from a previous device in the transaction node.
        UtilsApp.gsTrans().node(_trans).clear();

        UtilsApp.gsTrans().node(_trans).copy(_rows);
        // enumerator(-1) fixes the list order: position i is shown from _rows.node(_list.get(i)).
        for (String key : _rows.enumerator(-1)) {
            _list.add(key);
        }
                _adapter.notifyDataSetChanged();
            }
        });
    }
    @Override
    public void refreshData(int mode,TreeNode dev)
    {
    }

    public class MyListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public MyListAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            // Shows no cells when neither tbcell nor cell_widget is configured, which matches the
            // point where getView would return null.
            if (_list == null || (_vcfg.get("tbcell").isEmpty() && _vcfg.get("cell_widget").isEmpty())) return 0;
            return _list.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * New cells build the configured cell widget; both new and recycled cells are then rebound
         * to the row at this position.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            Rect _lrect = new Rect();
            ViewHolder holder = null;
            if (convertView == null) {
                String widname = _vcfg.get("tbcell");
                if (widname.isEmpty()) {
                    widname = _vcfg.get("cell_widget");
                    if (widname.isEmpty()) return null;
                }
                TreeNode widget = _widget.node(widname);

                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.fragment_table_panel, null);
                holder.layout = (MyRelativeLayout)convertView.findViewById(R.id.layout);
                holder.layout._iw = ConfigActivity._width;
                // Scales the cell to the screen width while keeping the widget's aspect ratio: a
                // 750x150 widget on a 1080 px screen gives 1080*150/750 = 216.
                holder.layout._ih = holder.layout._iw * widget.getInt("height") / widget.getInt("width");
                holder.layout._vw = widget.getInt("width");
                holder.layout._vh = widget.getInt("height");
                // The returned view id is kept in the holder so a recycled cell can be rebound
                // later without building it again.
                holder.vid = ViewHelper.create(_widget, widget, holder.layout, _lrect);
                convertView.setTag(holder);

                // "transparent" uses the transparent drawable, a value starting with '@' uses a
                // resource id (and only when that id is above 0), and any other value loads
                // through ImageLoader; an empty value keeps the layout's own background.
                String bg = _cfg.get("background.image");
                if (bg.equalsIgnoreCase("transparent")) {
                    holder.layout.setBackgroundResource(R.drawable.transparent);
                } else if (!bg.isEmpty()) {
                    holder.layout.setBackgroundResource(0);
                    if (bg.charAt(0) == '@') {
                        int rid = ResUtil.getDraw(bg);
                        if (rid > 0)
                            holder.layout.setBackgroundResource(rid);
                    }else {
                        holder.layout.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), bg));
                    }
                }
            }
            else {
                holder = (ViewHolder) convertView.getTag();
                if (holder.vid == -1)
                    ViewHelper.release(holder.vid);
            }
            TreeNode field = _rows.node(_list.get(position));
            // Each cell binds to its own row path under _trans before its field values are pushed.
            ViewHelper.setTrans(holder.vid, _trans+"."+_list.get(position));
            ViewHelper.updateField(holder.vid, field);

            return convertView;
        }

    }

    /**
     * vid stays -1 until ViewHelper.create assigns one in getView.
     */
    public final class ViewHolder {
        public MyRelativeLayout layout;
        public int vid = -1;
    }
}
