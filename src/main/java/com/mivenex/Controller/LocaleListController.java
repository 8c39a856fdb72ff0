/*
 * Shows the current device's saved places as a pull-to-refresh list, and adds a new place from a
 * GPS fix, or from nearby Wi-Fi access points when GPS is off. Rows arrive through onNotify and
 * are keyed by their sdt into _rows, which is the "locale" node of the gsTrans tree. Their keys
 * are mirrored in _list, whose order the adapter shows. Adding, refreshing and deleting each run a
 * configured action after inputs such as locale.pos, locale.lat, locale.lng, locale.mode,
 * locale.wifis or locale.sdt are written into the gsSwap tree, and the replies come back through
 * onNotify. A tap on a row's map widget copies its position into the device's lloc node, and a
 * long press asks for the row's deletion.
 */
package com.mivenex.Controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.SystemMethod;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.Utils;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.export.UtilsDialog;
import com.mivenex.jbs.R;
import com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LocaleListController extends ConfigController {
    protected RecyclerViewAdapter _adapter;
    private MyApplication _app;

    private View _baseView;
    protected ImageView _img;
    protected PullLoadMoreRecyclerView _listView;
    protected Button _qbtn;
    protected EditText _query;
    private View mAdd;
    /**
     * Row records keyed by sdt. After viewDidLoad this is the gsTrans "locale" node itself, so
     * clearing or erasing here changes that shared tree, which the cells read through paths like
     * "locale.<sdt>".
     */
    private TreeNode _rows = new TreeNode();
    /**
     * Keys of _rows in display order; a row's position in the adapter indexes this list, so it
     * must stay in step with the adapter's copy.
     */
    private List<String> _list = new ArrayList<String>();

    private WifiManager wifiManager;
    private BroadcastReceiver wifiScanReceiver;

    /**
     * Stays empty in the shown code; it is only passed to updateField for the page's own widgets.
     */
    TreeNode fields = new TreeNode();
    /**
     * Runs on the main thread when the confirm dialog sends to it. It calls canLocal again and takes
     * the time in whole seconds as the new place's key ("locale.pos", sent as sdt) before asking
     * for a GPS fix.
     */
    Handler h1 = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            Utils.canLocal(true);
            UtilsApp.gsSwap().set("locale.pos", System.currentTimeMillis() / 1000);
            getLastLocation();
        }
    };
    /**
     * Runs on the main thread for the confirm dialog's other button and only sends a message with
     * code 0 to _slot.
     */
    Handler h2=new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            CmdHelper.sendMessage(_slot, 0, null);
        }
    };
    /**
     * Listener of the latest GPS request. The listener sets it back to null once a fix or a
     * provider-off event arrives, and onDestroy uses it to stop a request that is still pending.
     */
    LocationListener _locationListener = null;
    protected Context _context;

    public LocaleListController(Context context) {
        super(context);
        _context = context;
    }

    @Override
    public void viewDidLoad() {
        _trans = "locale";
        _rows = UtilsApp.gsTrans().node(_trans);
        ControllerHelper.regNotify(this);
        TreeNode curdev = UtilsField.curdev();
        // A Bluetooth device whose tid has exactly 12 characters gets a ble_mac built from that
        // tid by SystemMethod.fmtMac.
        if (curdev != null && curdev.get("tid").length() == 12 && curdev.get("dtype").startsWith("BL")) {
            curdev.set("ble_mac", SystemMethod.fmtMac(curdev.get("tid")));
        }
        findView();

        initView();
        initTitleView();

        setBackground("form");
        setTouchBack(_listView, false);

        _loaded = 0;
    }

    @Override
    public void viewDidAppear(){
        super.viewDidAppear();
        String did = _vcfg.get("didAppear");
        // The didAppear action runs only until a list reply sets _loaded to 1, so returning to the
        // screen does not fetch the list again once it has loaded.
        if (did.length() > 0 && _loaded == 0) {
            UtilsApp.gsSwap().set("locale.pos", Math.round(System.currentTimeMillis() / 1000));
            CmdHelper.callAction(did, -1, "");
        }
        refreshData(0, null);
    }
    @Override
    protected void findView() {
        super.findView();
        _root = this;
    }

    protected void initTitleView() {
        // With titlebar.hide set to "1" neither title button gets a handler here.
        if (!_vcfg.get("titlebar.hide").equals("1")) {
            _titleView.setBtnLeftOnclickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Leaving unregisters from notifications first, so replies that arrive after
                    // the pop are not delivered to this controller.
                    ControllerHelper.unregNotify(LocaleListController.this);
                    ControllerHelper.popControler(false);
                }
            });

            _titleView.setBtnRightOnclickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // canLocal is called again in h1 once the user confirms, because the dialog
                    // may stay open for a while.
                    if (Utils.canLocal(true)) {
                        UtilsDialog.showConfirm("lang.map.alert.adclocale",h1,h2);
                    }

                }
            });
        }
    }

    private void getLastLocation() {
        // The permission check sits at the end, so without both fine and coarse permission the
        // listener is built but never registered, and no fix or Wi-Fi fallback follows.
        LocationManager locationManager = (LocationManager) MainActivity._mainAct.getSystemService(Context.LOCATION_SERVICE);
        // A request still waiting for its fix gives way to this one.
        if (_locationListener != null)
            locationManager.removeUpdates(_locationListener);
        // 注册一个 LocationListener 监听位置更新
        _locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // 当获取到新的位置时，会调用此方法

                if (_locationListener != null) {
                    // One fix is enough: the listener removes itself, so a later position change
                    // does not add a second place.
                    locationManager.removeUpdates(_locationListener);
                    _locationListener = null;
                }
                if (location != null) {
                    double latitude = location.getLatitude();
                    double longitude = location.getLongitude();
                    Log.e("locale", "lat: " + latitude + ", lng: " + longitude);
                    TreeNode swap = UtilsApp.gsSwap();
                    swap.set("locale.lat", latitude + "");
                    swap.set("locale.lng", longitude + "");
                    swap.set("locale.mode", "00");
                    // Mode "00" tells the action that locale.lat and locale.lng hold a GPS
                    // position. It is the same action scanSuccess runs with mode "01".
                    CmdHelper.callAction("actions.device.303906", -1, "");
                } else {
                    // No fix (GPS is off: onProviderDisabled) falls back to a Wi-Fi scan.
                    Log.e("locale", "未获取到位置信息");
                    ToastUtil.makeText("未获取到GPS位置信息,查询周边WiFi信息", Gravity.CENTER);
                    scanWifiNetworks();
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {
                // Passing null takes the no-fix branch of onLocationChanged, which clears the
                // listener and starts the Wi-Fi scan.
                onLocationChanged((Location) null);
            }
        };
        // 检查位置权限是否已授予
        if (ActivityCompat.checkSelfPermission(MainActivity._mainAct, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(MainActivity._mainAct, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // 使用GPS提供者请求位置更新
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, _locationListener);

        }
    }




    private void initView() {
        // A non-zero result from loadView ends set-up early, leaving _adapter null; updateData and
        // refreshData assume the adapter exists.
        if (loadView(0) != 0)
            return;
        IViewCreator vce = ViewHelper.getCreator(_vid, "listview");
        if (vce != null && (_listView = (PullLoadMoreRecyclerView) vce.getView()) != null) {
            _adapter = new RecyclerViewAdapter(_context);

            _listView.setAdapter(_adapter);
            // Only pull-down refresh is enabled; onLoadMore only logs, since push loading is
            // turned off.
            _listView.setPullRefreshEnable(true);
            _listView.setPushRefreshEnable(false);
            _listView.setOnPullLoadMoreListener(new PullLoadMoreRecyclerView.PullLoadMoreListener() {
                @Override
                public void onRefresh() {
                    Log.e("adapter2", "onRefresh");
                    // A refresh takes a new locale.pos before it runs the view's action, in the
                    // same way as the first load in viewDidAppear.
                    UtilsApp.gsSwap().set("locale.pos", Math.round(System.currentTimeMillis() / 1000));
                    CmdHelper.viewAction(_vid, _widget, _vcfg, null, _trans);
                    Handler handler = new Handler(Looper.getMainLooper());
                    // The spinner stops after a fixed 2 seconds whether or not the reply has
                    // arrived; the rows themselves come later through onNotify.
                    handler.postDelayed(new Runnable() {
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
        // The click handler goes on a widget named "add" when the layout has one, otherwise on the
        // title bar's right button.
        vce = ViewHelper.getCreator(_vid, "add");
        if (vce != null) {
            mAdd = vce.getView();
            mAdd.setOnClickListener(onRightClick);
        } else {
            if (_titleView._btnRight != null)
                _titleView._btnRight.setOnClickListener(onRightClick);
        }
        ViewHelper.updateField(_vid, fields);
    }

    /**
     * Rebuilds _rows from a reply. Each child record is copied under its own sdt value, so records
     * with an empty sdt are skipped and records sharing one sdt land on the same node.
     */
    public void showList(final TreeNode row) {
        Iterator<String> itr = row.enumerator(-1).iterator();
        _list.clear();
        _rows.clear();
        while (itr.hasNext()) {
            String k = itr.next();
            TreeNode rsdt = row.node(k);
            if (!rsdt.get("sdt").isEmpty())
                _rows.node(rsdt.get("sdt")).copy(rsdt);
        }
        Iterator<String> itr2;
        itr2 = _rows.enumerator(-1).iterator();
        while (itr2.hasNext()) {
            String k = itr2.next();
            // Inserting at the front reverses the enumeration order of _rows: keys enumerated as
            // a, b, c are shown as c, b, a.
            _list.add(0, k);
        }
        updateData();
    }

    public void updateData() {
        // Replies can arrive off the main thread, so the adapter is refreshed on the UI thread.
        MainActivity._mainAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _adapter.addAllData(_list);
            }
        });
    }

    long ut = 0;

    /**
     * Calls within 1500 ms of the last one that went through only refresh the page's own fields.
     * For example, a call 1000 ms after an accepted one skips the list, while one 2000 ms after it
     * re-pushes _list and becomes the new reference time.
     */
    @Override
    public void refreshData(int type, TreeNode data) {
        long time = System.currentTimeMillis();
        if ((time - ut) < 1500) {
            ViewHelper.updateField(_vid, fields);
            return;
        }
        ut = time;
        updateData();
    }


    @Override
    public void onNotify(TreeNode header, TreeNode body) {
        TreeNode t = body.node("body");
        String cmd = body.get("sys_head.code");

        // Both txncode and txncode2 count as a list reply. An empty rows node leaves the list as
        // it is, so a reply with no places does not blank the screen.
        if (cmd.equals(_vcfg.get("txncode")) || cmd.equals(_vcfg.get("txncode2"))) {
            _loaded = 1;
            Log.e("rows devs", "" + t.node("rows").size());
            if (t.node("rows").size() > 0) {
                showList(t.node("rows"));
            }
        } else if (cmd.equals(_vcfg.get("delcode"))) {
            // _delrow is the index saved by the last long press. After a deletion it is set to the
            // list size, which is out of range, so a second delete reply with no new long press
            // removes nothing.
            if (_delrow < _list.size()) {
                _rows.erase(_list.get(_delrow));
                _list.remove(_delrow);
                _delrow = _list.size();
                MainActivity.runUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _adapter.addAllData(_list);
                    }
                });
            }
        }
    }

    android.view.View.OnClickListener onRightClick = new android.view.View.OnClickListener() {

        @Override
        public void onClick(final View v) {
        }
    };

    /**
     * Keeps its own copy of the key list and reads each row's record from _rows by that key, so
     * _list and this copy must be pushed together through addAllData.
     */
    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<String> dataList = new ArrayList<String>();

        private LayoutInflater mInflater;
        private Context mContext;

        public RecyclerViewAdapter(Context mContext) {
            this.mInflater = LayoutInflater.from(mContext);
            this.mContext = mContext;
        }

        public void addAllData(List<String> dataList) {
            this.dataList.clear();
            this.dataList.addAll(dataList);
            notifyDataSetChanged();
            Log.e("rows devsupd", "" + this.dataList.size());
        }

        /**
         * Appends without clearing; unlike addAllData it signals only a range change from the old
         * end.
         */
        public void addData(List<String> dataList) {
            int start = this.dataList.size();
            this.dataList.addAll(dataList);
            Log.e("rows devsupd", "" + this.dataList.size());
            notifyItemRangeChanged(start, dataList.size());
        }

        /**
         * Empties the copy without notifying the RecyclerView, so a redraw must follow before the
         * view asks for rows again.
         */
        public void clearData() {
            this.dataList.clear();
        }

        /**
         * With tbcell_field configured, the type comes from that field of the row's record, mapped
         * through the dict node when there is one and read as a number otherwise. Without
         * tbcell_field every row gets type -1.
         */
        public int getItemViewType(int position) {
            String k;
            TreeNode record;
            if (position < dataList.size()) {
                k = dataList.get(position);
                record = _rows.node(k);
                if (!_vcfg.get("tbcell_field").isEmpty()) {
                    if (_vcfg.has("dict")) {
                        Log.e("tbcell_field1", "" + (_vcfg.node("dict").getInt(record.get(_vcfg.get("tbcell_field")))));
                        return (_vcfg.node("dict").getInt(record.get(_vcfg.get("tbcell_field"))));
                    } else {
                        Log.e("tbcell_field", "" + (record.getInt(_vcfg.get("tbcell_field"))));
                        return (record.getInt(_vcfg.get("tbcell_field")));
                    }
                }
            }
            return (-1);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            Rect rect = new Rect();

            ViewHolder viewHolder = null;
            Log.e("adapter2", "onCreateViewHolder" + dataList.size());
            // The cell layout is named by cell_widget, plus the view type when it is 0 or more.
            // For example, "cell" with type 2 uses widget "cell2", while type -1 uses "cell"
            // itself.
            String nwname = _vcfg.get("cell_widget");

            if (nwname.isEmpty())
                return (null);
            if (viewType >= 0)
                nwname = nwname + viewType;
            TreeNode node = _widget.node(nwname);
            MyRelativeLayout vw = new MyRelativeLayout(getContext());

            viewHolder = new ViewHolder(vw);
            viewHolder.layout = vw;
            viewHolder.layout._iw = MainActivity.width();
            // The cell fills the screen width and keeps the widget's aspect ratio with integer
            // division. For a 750 by 120 widget on a 1080-pixel screen, the height is 120 * 1080 /
            // 750 = 172.
            viewHolder.layout._ih = node.getInt("height") * viewHolder.layout._iw / node.getInt("width");
            viewHolder.layout._vw = node.getInt("width");
            viewHolder.layout._vh = node.getInt("height");

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(viewHolder.layout._iw, viewHolder.layout._ih);
            viewHolder.layout.setLayoutParams(params);

            viewHolder.vid = ViewHelper.create(_widget, node, viewHolder.layout, rect);
            String nameImage = _vcfg.get("background.image");
            // Background choice: "transparent" uses the bundled drawable, a name starting with '@'
            // is looked up as a resource and applied only when found, and any other name is loaded
            // as an image. With no image name, a background.layer goes to a "background" subview
            // as a pressed-state layer, or else to the whole cell as a status layer.
            if (nameImage.equalsIgnoreCase("transparent")) {
                vw.setBackgroundResource(R.drawable.transparent);
            } else if (!nameImage.isEmpty()) {
                vw.setBackgroundResource(0);
                if (nameImage.charAt(0) != '@') {
                    vw.setBackground(ImageLoader.getDrawable(MainActivity.topActivity(), nameImage));
                } else {
                    int rsid = ResUtil.getDraw(nameImage);
                    if (rsid > 0)
                        vw.setBackgroundResource(rsid);
                }
            } else if (_vcfg.has("background.layer")) {
                IViewCreator vc = ViewHelper.getCreator(viewHolder.vid, "background");
                if (vc != null) {
                    vc.getView().setBackground(DensityUtil.getLayerPress(_vcfg.node("background.layer")));
                } else {
                    vw.setBackground(DensityUtil.getLayerStatus(_vcfg.node("background.layer")));
                }
            }

            return viewHolder;
        }

        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
            Log.e("adapter2", "onBindViewHolder payloads" + dataList.size());
            super.onBindViewHolder(holder, position, payloads);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Log.e("adapter2", "onBindViewHolder" + dataList.size());
            ViewHolder h = (ViewHolder) holder;
            long now = System.currentTimeMillis() / 1000;
            int idx = position;
            if (dataList.size() <= idx)
                return;
            // Binding the cell's views to "locale.<key>" lets their fields and actions work on
            // this row's record in the gsTrans tree.
            ViewHelper.setTrans(h.vid, _trans + "." + dataList.get(idx));
            TreeNode record = _rows.node(dataList.get(idx));
            ViewHelper.updateField(h.vid, record);
            IViewCreator vc = ViewHelper.getCreator(h.vid, "showmap");
            if (vc != null) {
                View v = vc.getView();
                v.setClickable(true);
                // The map tap is wired only when the cell has a "showmap" widget; the long press
                // below is always wired and gets a null node without one.
                v.setOnClickListener(new SelClickListener(h.vid, idx, vc._node,_trans+"."+_list.get(idx)));
            }
            h.tag = position;
            h.layout.tag = position;
            h.layout.setOnLongClickListener(new OnLockClick(h.vid,idx,vc != null ? vc._node : null,_trans+"."+_list.get(idx)));
            // Stores the row's current position in its own record as text.
            record.set("row_idx", "" + idx);
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }

    }
    /**
     * Handles a tap on a row's map widget. The row index is fixed when the cell is bound, so the
     * click checks it against _list again before use.
     */
    class SelClickListener implements View.OnClickListener {
        protected int _vid = -1;
        protected TreeNode _node;
        protected String _trans;
        public int _idx;

        SelClickListener(int vid, int idx,TreeNode node,String trans) {
            _idx = idx;
            _vid = vid;
            _node = node;
            _trans = trans;
        }

        @Override
        public void onClick(View v) {
            // The row's coordinates go into the current device's lloc node, once as lat/lng and
            // again as maplat/maplng. The row's sdt becomes tdt, and sdt becomes the time now in
            // seconds before trackflow runs.
            TreeNode device = UtilsField.curdev();
            if (device != null && _idx < _list.size()) {
                TreeNode node = _rows.node(_list.get(_idx));
                TreeNode lloc = device.node("lloc");
                lloc.set("lat", node.get("lat"));
                lloc.set("lng", node.get("lng"));
                lloc.set("maplat", node.get("lat"));
                lloc.set("maplng", node.get("lng"));
                lloc.set("tdt", node.get("sdt"));
                lloc.set("sdt", Math.round(System.currentTimeMillis()/1000));
                lloc.set("addr", node.get("addr"));
                CmdHelper.callAction("actions.map.trackflow", -1, "");
            }
        }
    }

    /**
     * Handles a long press on a row. It only prepares the deletion; the row leaves the list when
     * the delete reply reaches onNotify.
     */
    class OnLockClick implements View.OnLongClickListener {
        protected int _vid = -1;
        protected TreeNode _node;
        protected String _trans;
        public int _idx;

        OnLockClick(int vid,int idx,TreeNode node, String trans) {
            _idx = idx;
            _vid = vid;
            _node = node;
            _trans = trans;
        }

        @Override
        public boolean onLongClick(final View v) {
            final TreeNode swap = UtilsApp.gsSwap();
            // An index from a cell bound before the list shrank is out of range and is ignored.
            if (_idx >= _list.size())
                return false;
           _delrow = _idx;
            // The row's sdt is the key the delete action reads, and _delrow tells onNotify which
            // entry to drop.
            swap.set("locale.sdt", _rows.node(_list.get(_idx)).get("sdt"));
            CmdHelper.viewAction(_vid, _widget, _vcfg.node("diddel"), null, _trans);
            // Returning false leaves the long press unconsumed.
            return false;
        }
    }
    /**
     * vid identifies the views ViewHelper.create built for the cell, and tag holds the position it
     * was last bound to.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public int vid = -1;
        public int tag = -1;
        public MyRelativeLayout layout;

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
    private void scanWifiNetworks() {
        wifiManager = (WifiManager) MyApplication.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is switched on first when it is off.
        if (!wifiManager.isWifiEnabled()) {
            // 如果 Wi-Fi 未开启，则开启 Wi-Fi
            wifiManager.setWifiEnabled(true);
        }
        // A scan still waiting for its results gives way to this one.
        if (wifiScanReceiver != null)
            MyApplication.getInstance().unregisterReceiver(wifiScanReceiver);
        wifiScanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean success = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false);
                // A broadcast without updated results calls scanFailure and leaves the receiver
                // registered, so a later updated result can still add the place.
                if (success) {
                    // One place per request, as with the GPS listener.
                    MyApplication.getInstance().unregisterReceiver(this);
                    wifiScanReceiver = null;
                    scanSuccess();
                } else {
                    scanFailure();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // Registered on the application context; unregistered by the first updated results or in
        // onDestroy.
        MyApplication.getInstance().registerReceiver(wifiScanReceiver, filter);
        // If startScan refuses to scan, only a failure is logged and the receiver waits until
        // results arrive or onDestroy runs.
        boolean success = wifiManager.startScan();
        if (!success) {
            scanFailure();
        }
    }

    /**
     * Builds locale.wifis as entries joined by ';'. Each entry holds the BSSID, the fixed text
     * "ssid", the frequency and the signal level without its sign; for example, BSSID b1 at 2412
     * with level -45 gives "b1,ssid,2412,45". The count check after each append stops the loop
     * after at most 11 entries.
     */
    private void scanSuccess() {
        List<ScanResult> results = wifiManager.getScanResults();
        int count = 0;
        String node = "";
        for (ScanResult result : results) {
            String bssid = result.BSSID; // MAC 地址
            String ssid = result.SSID;   // Wi-Fi 名称
            if(count>0)
                node+=";";
            node+=bssid+",ssid,"+result.frequency+","+Math.abs(result.level);
            count++;
            if(count>10)
                break;
            Log.e("locale Wi-Fi BSSID: ", bssid+"_"+result.frequency+"_"+result.level);
        }
        // With no scan results, no action runs and no place is added.
        if(count>0){
            TreeNode swap = UtilsApp.gsSwap();
            swap.set("locale.mode", "01");
            swap.set("locale.wifis", node);
            CmdHelper.callAction("actions.device.303906", -1, "");

        }
    }


    /**
     * Only logs; the request ends here without a place and without a message to the user.
     */
    private void scanFailure() {
        // Wi-Fi 扫描失败
        Log.e("locale Wi-Fi BSSID: ", "Wi-Fi 扫描失败");
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver exists only while a Wi-Fi scan waits for its results.
        if (wifiScanReceiver != null) {
            // 解除注册 BroadcastReceiver
            MyApplication.getInstance().unregisterReceiver(wifiScanReceiver);
        }
        // A GPS request still waiting for its fix stops with the screen.
        if (_locationListener != null)
            ((LocationManager) MainActivity._mainAct.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(_locationListener);
    }

    public interface OnVeclChange {
        void onChange();
    }

}
