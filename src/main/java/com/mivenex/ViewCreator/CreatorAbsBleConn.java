/*
 * Lists Bluetooth devices, fills the list from BLE scan callbacks and from classic devices that
 * are already connected, and stores the device the user taps as the current one. create builds a
 * ListView backed by LeDeviceListAdapter and registers this object as MyApplication's BLE
 * callback. viewDidAppear registers again, adds the device the BLE service is linked to and checks
 * classic links, while viewDidDisappear unregisters. Rows are built from a configured cell widget
 * through ViewHelper. A tap reaches onClickBle, which, depending on mode and app config, connects,
 * saves the device directly, or asks for a password first.
 */
package com.mivenex.ViewCreator;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.ActionMngInput;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.SpUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsBt;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ble.BLESend;
import com.mivenex.ble.BleHelper;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.export.UtilsDialog;
import com.mivenex.jbs.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;

public class CreatorAbsBleConn extends IViewCreator implements MyApplication.BleCallback {
    int _idx = 0;
    protected boolean _setbg = false;
    protected String _tcolor = "";
    /**
     * Name prefix filter for addBle; while empty, every named device is accepted.
     */
    protected String _prefix = "";
    /**
     * The tapped device, kept in fields because the dialog button handlers read it after
     * onClickBle has returned.
     */
    protected String _btname;
    protected String _btmac;
    ListView _view;
    private LeDeviceListAdapter _adapter;


    @Override
    public void onResize(){
        initSize();
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.leftMargin = (int) il;
        lp.topMargin = (int) it;
        lp.width = (int)iw;
        lp.height = (int)ih;
        _view.setLayoutParams(lp);
    }

    @Override
    public int create(int idx, MyRelativeLayout parent, TreeNode node, Rect rc, float fs) {
        super.create(idx, parent, node, rc, fs);
        _idx = idx;
        // The base class field _gv and _view refer to the same ListView.
        _gv = _view = new ListView(parent.getContext());
        _prect = new Rect(rc);
        _node = node;
        _parent = parent;

        initSize();
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.leftMargin = (int) il;
        lp.topMargin = (int) it;
        lp.width = (int) iw;
        lp.height = (int) ih;

        // 显示状态
        String simg = node.get("visibile.default");
        if (!simg.equals("1")) {
            _view.setVisibility(View.GONE); //控制组件是否隐藏
        }

        styleListBackground(_view, null);

        _view.setPadding(5, 5, 5, 5);
        _view.setDivider(new ColorDrawable(Color.TRANSPARENT));

        _adapter = new LeDeviceListAdapter();
        _view.setAdapter(_adapter);

        // With "bindid" set to "1" a whole-row tap does nothing; only the "conn" child's listener
        // set in getView reacts.
        if (!_node.get("bindid").equals("1"))
            _view.setOnItemClickListener(new OnItemClickListenerImpl());
        parent.addView(_view, lp);

        MyApplication mMApplication = MyApplication.getInstance();
        // From here on, scan results arrive through addBle.
        mMApplication.setBleCallback(this);
        return 0;
    }

    @Override
    public void viewDidAppear() {
        super.viewDidAppear();
        MyApplication mMApplication = MyApplication.getInstance();
        mMApplication.setBleCallback(this);
        // Adds the device the BLE service reports as linked, using its mTid and mAddr with rssi 0.
        if (BLESend.isConnected() || BLESend.isValid())
            addBle(UtilsApp.gsBtCtrl().mBluetoothLeService.mTid, UtilsApp.gsBtCtrl().mBluetoothLeService.mAddr, 0);
        checkClassic();
    }

    @Override
    public void viewDidDisappear() {
        super.viewDidDisappear();
        MyApplication mMApplication = MyApplication.getInstance();
        // Unregistering stops addBle from updating a list that is no longer shown.
        mMApplication.setBleCallback(null);
        UtilsField.setBtOffline(1);
    }



    /* 支持传统蓝牙,利用反射获取连接状态 */
    public void checkClassic() {
        UtilsField.devices().enumerator(-1);
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        try {
            Method method = BluetoothAdapter.class.getDeclaredMethod("getConnectionState", (Class[]) null); //从BluetoothAdapter中获取相应bluetooth方法
            method.setAccessible(true); //忽略java语言的访问检查
            int state = (int) method.invoke(bluetoothAdapter, (Object[]) null);
            if (state == Integer.valueOf(BluetoothAdapter.STATE_CONNECTED)) {  //判断蓝牙连接状态
                Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
                for (BluetoothDevice d1 : devices) {
                    if(d1.getName()==null)
                        continue;
                    Method isConnectedMethod = BluetoothDevice.class.getDeclaredMethod("isConnected", (Class[]) null); //从BluetoothDevice中获取是否连接
                    method.setAccessible(true);
                    boolean isConnected = (boolean) isConnectedMethod.invoke(d1, (Object[]) null);
                    if (isConnected) {
                        _adapter.addDevice(d1.getName(), d1.getAddress());
                    }

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void addBle(final String name, final String mac, int rssi) {
        if (name == null || name.isEmpty())
            return;
        if (!_prefix.isEmpty() && !name.startsWith(_prefix))
            return;

        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    _adapter.addDevice(name, mac);
                } catch (Exception e) {
                }
                checkClassic();
                _adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Returns early when there is no current device. Mode "scan" only asks for confirmation, then
     * connects and closes the window. App setting ble_paswd "0" saves without a password, and any
     * other value opens a password dialog.
     */
    private void onClickBle(int position) {
        final TreeNode dev = UtilsField.curdev();
        LeDeviceListAdapter.Item item = _adapter.getDevice(position);
        if (item == null)
            return;
        if (dev == null)
            return;
        UtilsField.getDevType(dev);

        // addDevice passes the decorated text as the item's name, so display holds the raw scanned
        // name and the saved name carries no status suffix.
        _btname = item.display;
        _btmac = item.mac;
        // Masked text field, used only by the password dialog.
        final EditText inputServer = new EditText(_parent.getContext());
        inputServer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        if (_node.get("mode").equals("scan")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(_parent.getContext());
            builder.setTitle(Lang.get("lang.ble.alert.blesconn.message")).setIcon(
                    android.R.drawable.ic_dialog_info).setNegativeButton(Lang.get("lang.common.keys.cancel"),
                    null);
            builder.setPositiveButton(Lang.get("lang.ble.alert.blesconn.button1"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    BluetoothControl.connect(_btmac);
                    ActionMngInput.closeWnd();
                }
            });
            builder.show();
            return;
        }
        String bsDebug = UtilsApp.gsAppCfg().get("application.sys.ble_paswd");
        if (bsDebug.equals("0")) {
            // The device node is keyed by mac. An empty name falls back to the mac so tname is
            // never blank.
            TreeNode nd = UtilsField.devices().node(_btmac);
            if (_btname.isEmpty())
                _btname = _btmac;
            nd.set("tname", _btname);
            nd.set("dev_name", _btname);
            nd.set("tid", _btmac);
            nd.set("mac", _btmac);
            nd.set("dtype", UtilsApp.gsAppCfg().get("application.sys.ble_dtype"));

            Log.e("BleConn", "CreatorAbsBleConn set dtype");

            UtilsField.updateSelMac(_btmac);
            UtilsField.saveDevs();
            UtilsApp.getCfg().set("tid", _btmac);
            UtilsApp.getCfg().set("tname", _btname);

            // Drops the current link, clears the connected flag and unregisters before the window
            // closes.
            BluetoothControl.disconnect();
            BLESend.setConnect(false);
            MyApplication mMApplication = MyApplication.getInstance();
            mMApplication.setBleCallback(null);
            ActionMngInput.closeWnd();

        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(_parent.getContext());
            builder.setTitle(Lang.get("lang.ble.conn.setmsg")).setIcon(
                    android.R.drawable.ic_dialog_info).setView(inputServer).setNegativeButton(Lang.get("lang.common.keys.cancel"),
                    null);
            builder.setPositiveButton(Lang.get("lang.common.keys.ok"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String paswd = inputServer.getText().toString();
                    // Fewer than 6 characters shows an alert and saves nothing.
                    if (paswd.length() < 6) {
                        UtilsDialog.showAlert("lang.ble.alert.paswd_les6", null);
                        return;
                    }

                    long ts = System.currentTimeMillis() / 1000;
                    // A 64-character input is treated as an encoded authorization. The key is the
                    // device name plus 16 '0' characters, hex-encoded, cut to 32 hex characters.
                    // Example: "AB" becomes 18 characters, or 36 hex digits, of which the first 32
                    // are kept. An empty name gives exactly 32.
                    if (paswd.length() == 64) {
                        String btKey = _btname + "0000000000000000";
                        SpUtil.getInstance().setBtKey(Hex.bytesToHexString(btKey.getBytes()).substring(0, 32));
                        String dec = BleHelper.decrypt(paswd);
                        // After the fixed 8-character marker, the decrypted text holds tid in
                        // characters 8–35, then two hex numbers in 36–49 and 50–63. The second
                        // number is an expiry in seconds.
                        if (dec.substring(0, 8).equals("61757468")) {
                            String tid = dec.substring(8, 36);
                            long num = Long.parseLong(dec.substring(36, 50), 16);
                            long ets = Long.parseLong(dec.substring(50, 64), 16);
                            long delta = ts - ets;
                            // Example: now 1000 s and expiry 900 s give delta 100, so the alert
                            // shows and nothing else happens.
                            if (delta > 0) {
                                UtilsDialog.showAlert("lang.ble.alert.auth_exp", null);
                                return;
                            }
                        }
                    } else {
                        TreeNode devs = UtilsField.devices();
                        // Clearing the device list first leaves this device as the only entry. It
                        // is stored under ble_ keys with fixed mrole and drole strings.
                        devs.clear();
                        TreeNode nd = devs.node(_btmac);
                        if (_btname.isEmpty())
                            _btname = _btmac;
                        nd.set("ble_name", _btname);
                        nd.set("dev_name", _btname);
                        nd.set("tid", _btmac);
                        nd.set("ble_mac", _btmac);

                        //ble config client supplement
                        nd.set("mrole", "OgAPAD4A/wH+AP8HDgD/A/8BBwA/5AAAPwC9AgcADwAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA==");
                        nd.set("drole","fqDAEADAChXSDAwAAAAAAAAAAABMABEoAAAFABAAmQMAAAAAPwAyAAwAMgAAAAAAAAAAAAAAAAAAAAAAAAAAAA==");

                        nd.set("dtype", UtilsApp.gsAppCfg().get("application.sys.ble_dtype"));

                        Log.e("BleConn", "CreatorAbsBleConn set dtype");

                        UtilsField.updateSelMac(_btmac);
                        // When ble_output is "none" the password is stored as typed. Otherwise it
                        // goes through UtilsBt.setPaswd and the value from UtilsBt.getPaswd is
                        // stored.
                        if (UtilsApp.gsAppCfg().get("application.sys.ble_output").equals("none")) {
                            nd.set("bld_paswd", paswd);
                        } else {
                            UtilsBt.setPaswd(paswd);
                            nd.set("bld_paswd", UtilsBt.getPaswd(paswd));
                        }
                        UtilsField.saveDevs();
                        UtilsApp.getCfg().set("tid", _btmac);
                        UtilsApp.getCfg().set("tname", _btname);

                        BluetoothControl.disconnect();
                        BLESend.setConnect(false);
                        MyApplication mMApplication = MyApplication.getInstance();
                        mMApplication.setBleCallback(null);
                    }
                    // Reached for a valid 64-character input and for a saved device, but not after
                    // an early return.
                    ActionMngInput.closeWnd();
                }
            });
            builder.show();

        }

        return;
    }

    /**
     * Holds the row position given when getView bound it. getView binds it again for every row, so
     * a recycled row always points at its current position.
     */
    class MyOnClickListener implements View.OnClickListener {
        public int sidx;

        MyOnClickListener(int s) {
            sidx = s;
        }

        @Override
        public void onClick(View v) {
            onClickBle(sidx);
        }
    }

    private class OnItemClickListenerImpl implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            onClickBle(position);
        }

    }

    /**
     * Items are kept in insertion order, one per mac.
     */
    private class LeDeviceListAdapter extends BaseAdapter {
        private ArrayList<Item> mLeDevices;
        private LayoutInflater mInflator;

        public LeDeviceListAdapter() {
            super();
            mLeDevices = new ArrayList<Item>();
            mInflator = ConfigActivity.topActivity().getLayoutInflater();
        }

        class Item {
            String name;
            String mac;
            String display;

            public Item(String n, String m, String d) {
                name = n;
                display = d;
                mac = m;
            }
        };

        /**
         * Skips a mac already present. The shown text gets a status suffix when the name equals
         * UtilsField.tid() or the mac equals UtilsField.mac(). The isValid text takes precedence
         * over the isConnected text; example: "Lock" becomes "Lock(" + the isValid text + ")".
         */
        public void addDevice(String name, String mac) {
            if (name == null)
                return;
            for (Item item : mLeDevices) {
                if (item.mac != null && item.mac.equals(mac))
                    return;
            }

            String display = name;
            if (name.equals(UtilsField.tid()) || mac.equals(UtilsField.mac())) {
                if (BLESend.isValid()) {
                    display  += "(" +  Lang.get("lang.device.dict.bt.1") + ")";
                } else if (BLESend.isConnected()) {
                    display  += "(" +  Lang.get("lang.device.dict.bt.2")  + ")";
                }
            }

            // Arguments map to (name, mac, display), so the decorated text is stored as name and
            // the raw name as display.
            mLeDevices.add(new Item(display, mac, name));
        }

        public Item getDevice(int position) {
            return mLeDevices.get(position);
        }

        public void clear() {
            mLeDevices.clear();
        }

        @Override
        public int getCount() {
            return mLeDevices.size();
        }

        @Override
        public Object getItem(int i) {
            return mLeDevices.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the id.
            return i;
        }

        /**
         * A new row with no "cell_widget" gets a bare panel with no tag. When recycled, that row
         * is returned unchanged and never shows text.
         */
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                Rect rc = new Rect();
                String cell = _node.get("cell_widget");
                if (cell.isEmpty())
                    return mInflator.inflate(R.layout.fragment_table_panel, null);
                TreeNode cellw = _widget.node(cell);
                viewHolder = new ViewHolder();
                view = mInflator.inflate(R.layout.fragment_table_panel, null);
                viewHolder.layout = (MyRelativeLayout) view.findViewById(R.id.layout);

                viewHolder.layout._iw = ConfigActivity._width;
                Rect rc2 = MainActivity._mainAct.pushRect();
                // The width from pushRect replaces the ConfigActivity._width set just above.
                viewHolder.layout._iw = rc2.width();
                // A zero width or height falls back to a 750x300 design size. _ih keeps the aspect ratio:
                // _iw 1080 gives 1080 * 300 / 750 = 432.
                if (cellw.getInt("width") == 0 || cellw.getInt("height") == 0) {
                    viewHolder.layout._vw = 750;
                    viewHolder.layout._vh = 300;
                    viewHolder.layout._ih = (int) ((float) viewHolder.layout._iw * viewHolder.layout._vh / viewHolder.layout._vw);
                } else {
                    viewHolder.layout._vw = cellw.getInt("width");
                    viewHolder.layout._vh = cellw.getInt("height");
                    // Example: a cell of 600×200 with _iw 900 gives _ih 900 * 200 / 600 = 300.
                    viewHolder.layout._ih = (int) ((float) viewHolder.layout._iw * viewHolder.layout._vh / viewHolder.layout._vw);
                }
                // Builds the cell's children into the layout. The returned id lets getCreator find
                // the "conn", "name" and "addr" children.
                viewHolder.vid = ViewHelper.create(_widget, cellw, viewHolder.layout, rc);
                view.setTag(viewHolder);
                IViewCreator creator = ViewHelper.getCreator(viewHolder.vid, "conn");
                if (creator != null) {
                    View w = creator.getView();
                    View.OnClickListener listener = null;
                    w.setClickable(true);
                    listener = new MyOnClickListener(position);
                    assert listener != null;
                    w.setOnClickListener(listener);
                }
                creator = ViewHelper.getCreator(viewHolder.vid, "name");
                if (creator != null)
                    viewHolder.deviceName = (TextView) creator.getView();
                creator = ViewHelper.getCreator(viewHolder.vid, "addr");
                if (creator != null)
                    viewHolder.deviceAddress = (TextView) creator.getView();

            } else {
                viewHolder = (ViewHolder) view.getTag();
                if (viewHolder == null)
                    return view;
            }
            // Rebound on every call because recycled rows change position; on a new row this
            // repeats the binding made above.
            IViewCreator creator = ViewHelper.getCreator(viewHolder.vid, "conn");
            if (creator != null) {
                View w = creator.getView();
                View.OnClickListener listener = null;
                w.setClickable(true);
                listener = new MyOnClickListener(position);
                assert listener != null;
                w.setOnClickListener(listener);
            }

            Item item = mLeDevices.get(position);
            final String deviceName = item.name;
            if (viewHolder.deviceName != null) {
                // A null or empty name shows the unknown_device string instead.
                if (deviceName != null && deviceName.length() > 0)
                    viewHolder.deviceName.setText(deviceName);
                else
                    viewHolder.deviceName.setText(R.string.unknown_device);
            }
            if (viewHolder.deviceAddress != null)
                viewHolder.deviceAddress.setText(item.mac);
            return view;
        }
    }

    static class ViewHolder {
        /**
         * Stays -1 until ViewHelper.create assigns an id for a new row.
         */
        public int vid = -1;
        public MyRelativeLayout layout;
        TextView deviceName;
        TextView deviceAddress;

    }

    @Override
    public boolean verify() {

        return false;
    }
    public void refreshData(int p, TreeNode dev) {
    }

    @Override
    public boolean updateField(TreeNode dev) {

        return true;
    }

    @Override
    public boolean setField(TreeNode dev) {
        return true;
    }

    @Override
    public String getLabel() {
        return null;
    }



}
