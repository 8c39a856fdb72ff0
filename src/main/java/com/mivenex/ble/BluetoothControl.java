/*
 * Coordinates the app's Bluetooth LE link through static methods, keeping its state partly in
 * static fields and partly in the instance returned by UtilsApp.gsBtCtrl(). bleCfg and init
 * resolve the current device's BLE profile into the MY_SERVICE_UUID_* strings, and checkDevice
 * decides whether a scanned device belongs to the current device record. Connections start through
 * BluetoothLeService; GATT broadcasts arrive at mGattUpdateReceiver, which on service discovery
 * runs displayGattServices to bind the write, ctrl and notify characteristics. Outgoing data goes
 * through the sendCfg family, which cuts strings into 40-character chunks, and incoming data is
 * reposted to the main thread for BLESend.onRecvice.
 */
package com.mivenex.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Shake;
import com.mivenex.Utils.SystemMethod;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsVar;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.altbeacon.beacon.logging.LogManager;

public class BluetoothControl {

    static final int CMD_UNKNOWN = 0;
    static final int CMD_WAIT = 1;
    static final int CMD_LOGIN = 2;
    static final int CMD_GET_PASWD = 3;
    static final int CMD_SET_PASWD = 4;
    static final int CMD_SET_NAME = 5;
    static final int CMD_FIND_BEGIN = 6;
    static final int CMD_FIND_END = 7;
	public static final String TAG = "BluetoothControl";
    public BluetoothAdapter     mBluetoothAdapter;
    public BluetoothLeService 	mBluetoothLeService;
    /**
     * Bound by displayGattServices: Write carries sendCfg and sendCfgDo data, Ctrl carries
     * sendCtrl data, and Noti has notifications enabled on it. setDisconnect clears Read, Write
     * and Noti but leaves Ctrl assigned.
     */
    public BluetoothGattCharacteristic mGattCharacteristicWrite;
    public BluetoothGattCharacteristic mGattCharacteristicNoti;
    public BluetoothGattCharacteristic mGattCharacteristicRead;
    public BluetoothGattCharacteristic mGattCharacteristicCtrl;

    /**
     * Set by displayGattServices once a write (or combined write/ctrl) characteristic is matched.
     * sendCtrl, sendCfgDo and sendCfg(byte[]) treat null as "services not yet bound" and start a
     * binding pass. setDisconnect does not reset these.
     */
    public static UUID 		UUID_SERVICE;
    public static UUID 		UUID_WRITE;
    public static UUID 		UUID_CTRL;

    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";

    /**
     * Device id recorded whenever a connection is started. The connected broadcast and
     * setDisconnect use it to mark that device online or offline, so it must be set before
     * connecting.
     */
    public String mTid = "";

    public Shake mShake = new Shake();

    /**
     * Cache for bleCfg: the profile node and the device type it was resolved for. It is reused
     * until the type changes or the node turns out empty.
     */
    static TreeNode _blecfg = null;
    static String _bletype = "";

    public static double _imin = 0.01;
    public static double _imax = 1.9;
    public static double _omin = 2.0;
    public static double _omax = 4.99;

    static int _lstcmd = 0;

    //安防蓝牙发送控制
        public static String MY_SERVICE_UUID_SERVICE= "0000FFE0-0000-1000-8000-00805F9B34FB";
        /**
         * Identifiers that displayGattServices matches against characteristic UUIDs, and that init
         * overwrites from the device profile (READ is never overwritten). A 4-character CTRL value
         * switches matching to the short form, compared with characters 5 to 8 of the UUID string.
         * Any other length switches to full-string matching. An empty NOTI or NOTI2 turns off that
         * binding.
         */
        public static String MY_SERVICE_UUID_WRITE  = "0000FFE1-0000-1000-8000-00805F9B34FB";
        public static String MY_SERVICE_UUID_READ   = "0000FFE1-0000-1000-8000-00805F9B34FB";
        public static String MY_SERVICE_UUID_CTRL   = "0000FFE2-0000-1000-8000-00805F9B34FB";
        public static String MY_SERVICE_UUID_KEY    = "";
        public static String MY_SERVICE_UUID_MODE   = "";
        public static String MY_SERVICE_UUID_NOTI   = "";
        public static String MY_SERVICE_UUID_NOTI2  = "";

    /**
     * Resolves the BLE profile node for a device record from its "dtype" field and caches it in
     * _blecfg/_bletype. A null device or a type shorter than five characters gives null. A device
     * carrying its own ble.blecode and ble.uuid uses its "ble" subnode. Otherwise the profile
     * comes from UtilsApp.loadBLE() under a key built from the type's first two characters plus a
     * short suffix.
     */
    public static TreeNode bleCfg(TreeNode dev) {
        if(dev != null) {
            String dtype = dev.get("dtype");
            // Both paths in this branch return null, so a type under five characters never gets a
            // profile. This check also guarantees the substring(2, 5) calls below stay in range.
            if(dtype.length() < 5) {
                if(UtilsField.bleMode()) {
                    String dtp = UtilsApp.gsAppCfg().get("application.sys.ble_dtype");

                    if(dtp.length() > 4) {
                        return null;
                    }
                }

                return null;
            }

            // BLEBI shares the ASD01 profile. The aliased value is also what goes into the cache
            // key.
            if(dtype.equals("BLEBI")) {
                dtype = "ASD01";
            }

            // Reloads when nothing is cached, the type differs from the cached one, or the cached
            // node is empty. Otherwise the cached node is returned without reading the device
            // record again.
            if(_blecfg == null || !dtype.equals(_bletype) || _blecfg != null && _blecfg.size() == 0) {
                String dt = dtype.substring(0, 2);

                // A device record that carries its own blecode and uuid overrides the shared
                // profile table.
                if (dev.get("ble.blecode").isEmpty() == false && dev.has("ble.uuid")) {
                    _bletype = dtype;
                    _blecfg = dev.node("ble");
                } else {
                    if (UtilsField.bleMode()) {
                        // In BLE mode an "OF" type keys on characters 3 to 5 and any other type on
                        // character 3. For example, "OF123" gives application.btble.OF.123 and
                        // "AB123" gives application.btble.AB.1.
                        String subfix = dtype.substring(2, 5);
                        if(dt.equals("OF")) {
                            _bletype = dtype;
                            _blecfg = UtilsApp.loadBLE().node("application.btble." + dt + "." + subfix);
                        }else {
                            subfix = dtype.substring(2, 3);

                            _bletype = dtype;
                            _blecfg = UtilsApp.loadBLE().node("application.btble." + dt + "." + subfix);
                        }
                    } else {
                        // Outside BLE mode, CY types all share one node. OF and BL use the third
                        // character, or characters 3 to 4 when the third is not a digit. Every
                        // other type uses prefix plus third character.
                        String subfix = dtype.substring(2, 3);

                        if(dtype.substring(0, 2).equals("CY")) {
                            _bletype = dtype;
                            _blecfg = UtilsApp.loadBLE().node("application.btble.CY");
                        }else if(dtype.substring(0, 2).equals("OF")){
                            // Example: "OFX12" has a non-digit third character, so the suffix
                            // becomes "X1" and the key is application.btble.OF.X1. "OF123" keeps
                            // "1".
                            if(subfix.charAt(0) < '0' || subfix.charAt(0) > '9') {
                                subfix = dtype.substring(2, 4);
                            }

                            _bletype = dtype;
                            _blecfg = UtilsApp.loadBLE().node("application.btble.OF." + subfix);
                        }else if(dtype.substring(0, 2).equals("BL")){
                            if(subfix.charAt(0) < '0' || subfix.charAt(0) > '9') {
                                subfix = dtype.substring(2, 4);
                            }

                            _bletype = dtype;
                            _blecfg = UtilsApp.loadBLE().node("application.btble.BL." + subfix);
                        }else {
                            _bletype = dtype;
                            _blecfg = UtilsApp.loadBLE().node("application.btble." + dt + "." + subfix);
                        }
                    }
                }

                // Dumps the freshly resolved profile. This runs only on a reload, not on cache
                // hits.
                LogManager.e("ble" + dtype, _blecfg.toJson());
            }

            return _blecfg;
        }

        return null;
    }

    /**
     * Same lookup as bleCfg(dev), applied to UtilsField.curdev().
     */
    public static TreeNode bleCfg() {
        TreeNode dev = UtilsField.curdev();

        return bleCfg(dev);
    }

    /**
     * Copies the current device's profile UUIDs into the MY_SERVICE_UUID_* strings that
     * displayGattServices reads. Without a profile, or when uuid.ctrl or uuid.service is empty,
     * WRITE and CTRL both become "FFE1" and the other strings keep their earlier values. This
     * selects short-form matching with one characteristic acting as both write and ctrl.
     */
    public static void init() {
		TreeNode ble = bleCfg();

        if(ble == null || ble.get("uuid.ctrl").isEmpty() || ble.get("uuid.service").isEmpty()) {
            BluetoothControl.MY_SERVICE_UUID_WRITE = "FFE1";
            BluetoothControl.MY_SERVICE_UUID_CTRL  = "FFE1";

            return;
        }

        // The write UUID comes from "uuid.cfg" and the key from "uuid.mask". The beacon distance
        // list is refreshed only on this path, not on the fallback path above.
        BluetoothControl.MY_SERVICE_UUID_SERVICE  = ble.get("uuid.service");
        BluetoothControl.MY_SERVICE_UUID_WRITE 	= ble.get("uuid.cfg");
        BluetoothControl.MY_SERVICE_UUID_CTRL 	= ble.get("uuid.ctrl");
        BluetoothControl.MY_SERVICE_UUID_NOTI  	= ble.get("uuid.noti");
        BluetoothControl.MY_SERVICE_UUID_NOTI2  = ble.get("uuid.noti2");
        BluetoothControl.MY_SERVICE_UUID_KEY 	= ble.get("uuid.mask");
        BluetoothControl.MY_SERVICE_UUID_MODE 	= ble.get("uuid.mode");

        BluetoothControl.updateDisList();
    }

    /**
     * Time of the last shake check, used to throttle checkShake to one run per second.
     */
    long shaketm = 0;
    /**
     * Runs the shake check only while connected and at most once per 1000 ms. Calls at t=0, 600
     * and 1200 ms run, skip and run, because the test is strictly greater than 1000.
     */
    public static void checkShake() {
        if(UtilsApp.gsBtCtrl().mShake == null || !isConnected()) {
            return;
        }

        long tm = System.currentTimeMillis();
        if(tm - UtilsApp.gsBtCtrl().shaketm > 1000) {
            UtilsApp.gsBtCtrl().shaketm = tm;
            UtilsApp.gsBtCtrl().mShake.checkShake();
        }
    }

    public static void updateShake() {
        if(UtilsApp.gsBtCtrl().mShake != null) {
            UtilsApp.gsBtCtrl().mShake.initShakeParm();
        }
    }

    public static void initShake() {
        if(UtilsApp.gsBtCtrl().mShake != null) {
            UtilsApp.gsBtCtrl().mShake.checkScreen();
        }
    }

    public static void updateDisList() {
        UtilsApp.gsIbeacon().updateDisList();
    }

	/**
	 * Returns the value loaded from the profile's "uuid.mask" by init, or its earlier value if
	 * init took the fallback path.
	 */
	public static String getMask() {
        return MY_SERVICE_UUID_KEY;
    }

    /**
     * Resets send state after a link drop. It clears the BLESend flags, pushes update state 0, and
     * marks the device in mTid offline. It then drops the Read, Write and Noti characteristics, so
     * checkCharatis and the sendCfg guards fail until displayGattServices binds them again.
     */
    public static void setDisconnect() {
        BLESend.setConnect(false);
        BLESend.setDisConnect();
        UtilsField.sendUpdate(0, null);
        UtilsField.setBtOnline(UtilsApp.gsBtCtrl().mTid, false);
        if(UtilsApp.gsBtCtrl().mGattCharacteristicRead != null) {
            UtilsApp.gsBtCtrl().mGattCharacteristicRead = null;
        }

        UtilsApp.gsBtCtrl().mGattCharacteristicRead = null;
        UtilsApp.gsBtCtrl().mGattCharacteristicWrite = null;
        UtilsApp.gsBtCtrl().mGattCharacteristicNoti = null;
    }

    static boolean chkinit = false;
    /**
     * Asks for coarse location only when BLE is supported, a top activity exists, the permission
     * is missing, and no rationale is due. When Android wants a rationale shown, nothing is
     * requested. The request code is 0.
     */
    public static void checkBlePermission()
    {
        if(UtilsField.supportBtBle()) {
            chkinit = true;

            if(ConfigActivity.topActivity() != null) {
               if (ContextCompat.checkSelfPermission(ConfigActivity.topActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                       != PackageManager.PERMISSION_GRANTED) {
                   //如果没有获得权限
                   if (!ActivityCompat.shouldShowRequestPermissionRationale(ConfigActivity.topActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
                       //申请权限
                       ActivityCompat.requestPermissions(ConfigActivity.topActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
                   }
               }
           }
        }
    }

    /**
     * Same as checkBlePermission, but it requests whenever the permission is missing, whatever the
     * rationale state.
     */
    public static void reqBlePermission()
    {
        if(UtilsField.supportBtBle()) {
            chkinit = true;

            if(ConfigActivity.topActivity() != null) {
                if (ContextCompat.checkSelfPermission(ConfigActivity.topActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(ConfigActivity.topActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
                }
            }
        }
    }

    /**
     * Above Android 11 (API R), needs BLUETOOTH_SCAN, BLUETOOTH_CONNECT and ACCESS_FINE_LOCATION
     * all granted. On older versions BLUETOOTH_ADMIN alone suffices. Without a top activity the
     * answer is false.
     */
    public static boolean hasBlePermission()
    {
        if(ConfigActivity.topActivity() == null) {
            return false;
        }
        
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            if (ContextCompat.checkSelfPermission(ConfigActivity.topActivity(), Manifest.permission.BLUETOOTH_SCAN)
                    == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(ConfigActivity.topActivity(), Manifest.permission.BLUETOOTH_CONNECT)
                    == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(ConfigActivity.topActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {

                return true;
            }
        }else {
            if (ContextCompat.checkSelfPermission(ConfigActivity.topActivity(), Manifest.permission.BLUETOOTH_ADMIN)
                    == PackageManager.PERMISSION_GRANTED) {

                return true;
            }
        }

        return false;
    }

    /**
     * Checks coarse location only. It is false when no activity is on top.
     */
    public static boolean hasPermission()
    {
        if(ConfigActivity.topActivity() == null) {
            return false;
        }

        if (ContextCompat.checkSelfPermission(ConfigActivity.topActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {

            return true;
        }

        return false;
    }

    /**
     * Dispatches BluetoothLeService broadcasts. On connect it notifies the app, runs a shake
     * check, vibrates unless config.setting.btvirbate is not "1" (default "1"), and marks mTid
     * online. On disconnect it releases shake and runs setDisconnect. On service discovery it
     * binds characteristics. Data strings go to onMessage, and the lock and unlock actions both
     * call BLESend.Shake.
     */
    public static final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
            	MyApplication.getInstance().onConnected();

                UtilsApp.gsBtCtrl().mShake.checkShake();

                if(DataHelper.getcfg("config.setting.btvirbate", "1").equals("1")) {
                    MediaUtil.onVibrate();
                }
                UtilsField.setBtOnline(UtilsApp.gsBtCtrl().mTid, true);
                LogManager.i(TAG, "ACTION_GATT_CONNECTED");
            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
            	MyApplication.getInstance().onDisconnect();
                UtilsApp.gsBtCtrl().mShake.releaseShake();
                setDisconnect();
                LogManager.i(TAG, "ACTION_GATT_DISCONNECTED");
            } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                //发现GATT服务
                Log.i(TAG, "ACTION_GATT_SERVICES_DISCOVERED");
                // Binding needs the service reference; if it has not been adopted yet, this
                // discovery event is skipped.
                if (UtilsApp.gsBtCtrl().mBluetoothLeService != null) {
                    displayGattServices(UtilsApp.gsBtCtrl().mBluetoothLeService.getSupportedGattServices());
                }
            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                //有效数据
                if (intent.getStringExtra(BluetoothLeService.EXTRA_DATA) != null) {
					intent.getStringExtra(BluetoothLeService.EXTRA_DATA);
                    onMessage(intent.getStringExtra(BluetoothLeService.EXTRA_DATA));
                }
            } else if(BluetoothLeService.ACTION_ShakeUtils_LOCK.equals(action)) {
                BLESend.Shake();
                LogManager.i("ShakeUtils","ACTION_ShakeUtils Lock");
            } else if(BluetoothLeService.ACTION_ShakeUtils_UNLOCK.equals(action)) {
                //解锁
                BLESend.Shake();
                LogManager.i("ShakeUtils","ACTION_ShakeUtils Unlock");
            } else {
                Log.i(TAG, intent.getStringExtra(BluetoothLeService.EXTRA_DATA));
            }
        }
    };
    
    /**
     * Handlers that receive notifyUpdate messages. Message delivery is queued, so a handler
     * removing itself from handleMessage does not run during the loop in notifyUpdate.
     */
    public static ArrayList<Handler> _listen = new ArrayList<>();
    
    public static void addListen(Handler h) {
    	_listen.add(h);
    }
    
    public static void removeListen(Handler h) {
    	_listen.remove(h);
    }
    
    /**
     * Sends each listener a Message with arg1=state, arg2=param1 and obj=obj.
     */
    public static void notifyUpdate(int state, int param1, Object obj) {
        for(Handler h : _listen) {
        	// A separate Message per handler is needed because a Message can sit in only one queue
        	// at a time.
        	Message msg = new Message();
        	msg.arg1 = state;
        	msg.arg2 = param1;
        	msg.obj = obj;
        	h.sendMessage(msg);
        }
    }

    /**
     * Registers mGattUpdateReceiver with the actions from makeGattUpdateIntentFilter.
     * RECEIVER_NOT_EXPORTED limits it to broadcasts from this app. It must be paired with
     * unregisterReceiver on the same context, and it also prepares the screen hooks for shake.
     */
    public static void registerReceiver(Context context) {
        BluetoothLeService.checkReceiver();
        context.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        UtilsApp.gsBtCtrl().mShake.initScreen(context);
    }

    public static void unregisterReceiver(Context context) {
        context.unregisterReceiver(BluetoothControl.mGattUpdateReceiver);
    }

    /**
     * Decides whether a scanned device is the current device record. In BLE mode it needs an exact
     * match of addr with "mac" or "ble_mac", and BLE enabled. Otherwise it needs BLE enabled and
     * non-empty name, btname and addr, then tries several matches in turn. Any
     * NullPointerException from missing fields gives false.
     */
    public static boolean checkDevice(String addr, String name) {
        TreeNode cfg = UtilsField.curdev();
        // Colon-free form of the address for comparison with uid and tid, e.g. "AA:BB:CC:DD:EE:FF"
        // becomes "AABBCCDDEEFF".
        String saddr = addr.replace(":", "");

        if (cfg == null) {
            return false;
        }

        String tid = cfg.get("tid");
        try {
            if (UtilsField.bleMode()) {
                if ((addr.equals(cfg.get("mac")) || addr.equals(cfg.get("ble_mac")))
                        && UtilsField.bleEnable()) {
                    return true;
                }

                return false;
            }

            String uid = UtilsField.btname();
            name = name.trim();

            //如果mac和id相同, 匹配一下
            if (UtilsField.bleEnable()
                    && !name.isEmpty() && !uid.isEmpty() && !addr.isEmpty()) {
                // Matches when the name contains btname, ble_mac equals the address, bt_name
                // equals the name, or the bare address equals btname or tid. The non-empty checks
                // stop an empty stored field from matching.
                if (name.contains(uid)
                    || ((cfg.get("ble_mac").equals(addr)) && !cfg.get("ble_mac").isEmpty())
                    || ((cfg.get("bt_name").equals(name)) && !cfg.get("bt_name").isEmpty())
                    || (saddr.equals(uid) || saddr.equals(tid))) {
                    return true;
                }

                // With application.ble.prefix set to "1", an advertised name that is the start of
                // btname matches; for example, name "ABCD" matches btname "ABCD1234".
                if(UtilsApp.gsAppCfg().get("application.ble.prefix").equals("1")){
                    if(uid.startsWith(name)) {
                        return true;
                    }
                }

                if(UtilsApp.gsAppCfg().get("application.ble.subfix").equals("1")){
                    if(uid.endsWith(name)) {
                        return true;
                    }
                }

                // Example: btname "ABCD1234" gives suffix "1234", so the name "LCBH-1234" matches.
                // The btname must be longer than four characters.
                if(name.contains("LCBH") && uid.length() > 4) {
                    String stuf = uid.substring(uid.length() - 4);
                    if(name.contains(stuf)) {
                        return true;
                    }
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Null name or address from the platform become empty strings before matching. Outside BLE
     * mode, connecting requires a logged-in user (uid and ssk both non-empty).
     */
    public static boolean checkDevice(BluetoothDevice dev) {
        String name = dev.getName();
        String mac = dev.getAddress();

        if(name == null) {
            name = "";
        }

        if(mac == null) {
            mac = "";
        }

        if(!UtilsField.bleMode() && (UtilsField.uid().isEmpty() || UtilsField.ssk().isEmpty())) { //未登陆, 禁止连接
            return false;
        }

        return checkDevice(mac, name);
    }

    /**
     * Adopts BluetoothLeService._me when no service reference is held yet. With no service it
     * returns 0; otherwise it returns the service's own state value.
     */
    public static int connState() {
        if(UtilsApp.gsBtCtrl().mBluetoothLeService == null && BluetoothLeService._me != null) {
            UtilsApp.gsBtCtrl().mBluetoothLeService = BluetoothLeService._me;
        }

        return UtilsApp.gsBtCtrl().mBluetoothLeService != null ? UtilsApp.gsBtCtrl().mBluetoothLeService.connState() : 0;
    }

    /**
     * Returns -1 when there is no adapter or no BLE feature, 1 when the adapter exists but is off,
     * and 0 when BLE is ready. cmdCheckBLE gives the same codes.
     */
    public static int isBLEOK(Context context) {
        // 检查手机是否有蓝牙设备
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            // 设备具备蓝牙功能
            if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                if (!bluetoothAdapter.isEnabled()) {
                    return 1;
                }
            } else {
                return -1;
            }
        } else {
            // 设备不具备蓝牙功能
            return -1;
        }

        return 0;
    }

    public static int cmdCheckBLE(Context context) {
        // 检查手机是否有蓝牙设备
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            // 设备具备蓝牙功能
            if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                if (!bluetoothAdapter.isEnabled()) {
                    return 1;
                }
            } else {
                return -1;
            }
        } else {
            // 设备不具备蓝牙功能
            return -1;
        }

        return 0;
    }

    /**
     * Same codes as isBLEOK, except that an adapter that is off is also asked to turn on. The 1
     * means the request was made; BluetoothAdapter.enable() returns before the radio is actually
     * on.
     */
    public static int enableBLE(Context context) {
        // 检查手机是否有蓝牙设备
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            // 设备具备蓝牙功能
            if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                if (!bluetoothAdapter.isEnabled()) {
                    bluetoothAdapter.enable();
                    return 1;
                }
            } else {
                return -1;
            }
        } else {
            // 设备不具备蓝牙功能
            return -1;
        }

        return 0;
    }


    /**
     * Stores the adapter from BluetoothManager in mBluetoothAdapter. A toast appears when the BLE
     * feature or the adapter is missing.
     */
    public static void checkBLE(Context context) {
        // 首先判断手机是否有BLE蓝牙功能
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(context, Lang.get("lang.ble.not_support"), Toast.LENGTH_SHORT).show();
        } else {
            final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            UtilsApp.gsBtCtrl().mBluetoothAdapter = bluetoothManager.getAdapter();
            // 检查设备上是否支持蓝牙
            if (UtilsApp.gsBtCtrl().mBluetoothAdapter == null) {
                Toast.makeText(context, Lang.get("lang.ble.not_support"), Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * Schedules one reconnect attempt to the stored MAC of the current device, 500 ms later on the
     * main looper. It requires login and BLE enabled. A non-null mHandlerAutConn marks an attempt
     * as pending, so repeat calls add no second one until the runnable clears it.
     */
    public static synchronized void checkAutoConnect()
    {
		if(UtilsField.ssk().isEmpty() || UtilsField.uid().isEmpty()) {
			return;
		}

        if(!UtilsField.bleEnable()) {
            return;
        }

        if (mHandlerAutConn != null) {
            return;
        }

        mHandlerAutConn = new Handler(Looper.getMainLooper());
        mHandlerAutConn.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only a missing adapter or missing BLE (-1) stops the attempt; an adapter that is
                // switched off (1) still proceeds.
                if(isBLEOK(MyApplication.getInstance()) < 0) {
                    return;
                }

                if(UtilsApp.gsBtCtrl().mBluetoothLeService == null && BluetoothLeService._me != null) {
                    UtilsApp.gsBtCtrl().mBluetoothLeService = BluetoothLeService._me;
                }

                String addr = UtilsVar.getBTMac(UtilsField.tid());
                final BluetoothLeService service = UtilsApp.gsBtCtrl().mBluetoothLeService;

                if (service != null && !addr.isEmpty()) {
                    long tm = System.currentTimeMillis();
                    UtilsApp.gsBtCtrl().mTid = UtilsField.tid();
                    // conntime is set 50 s in the past for the connect call and then 1.5 s in the
                    // past once it returns. _isautoconn records this attempt's time for
                    // BluetoothLeService.
                    UtilsApp.gsBtCtrl().mBluetoothLeService.conntime = tm - 50000;
                    boolean result = UtilsApp.gsBtCtrl().mBluetoothLeService.connect(addr);
                    UtilsApp.gsBtCtrl().mBluetoothLeService.conntime = tm - 1500;
                    UtilsApp.gsBtCtrl().mBluetoothLeService._isautoconn = tm;
                    LogManager.d(TAG, "auto connect result=" + result);
                    MyApplication.getInstance().setBleConn(tm - 10);
                    service.setBleFind(System.currentTimeMillis());
                }
                // Clearing the pending marker lets the next checkAutoConnect schedule another
                // attempt.
                BluetoothControl.mHandlerAutConn = null;
            }
        }, 500);
    }

    static Handler mHandlerAutConn = null;
    static long _tautoretry = 0;
    /**
     * Throttles checkAutoConnect to one call per 1000 ms. Calls at 0, 400 and 1100 ms run, drop
     * and run.
     */
    static public void checkAutoConnect2() {
        long tm = System.currentTimeMillis();
        if(tm - _tautoretry < 1000) {
            return;
        }

        _tautoretry = tm;
        checkAutoConnect();
    }

    /**
     * Connects to the MAC stored for the current tid and records that tid in mTid first, so the
     * connect broadcast marks the right device online. setBleFind is stamped whenever a service
     * exists, even with no stored address.
     */
    public static void connect() {
        if(UtilsApp.gsBtCtrl().mBluetoothLeService == null && BluetoothLeService._me != null) {
            UtilsApp.gsBtCtrl().mBluetoothLeService = BluetoothLeService._me;
        }
        String addr = UtilsVar.getBTMac(UtilsField.tid());
        final BluetoothLeService service = UtilsApp.gsBtCtrl().mBluetoothLeService;
        if (service != null && !addr.isEmpty()) {
            UtilsApp.gsBtCtrl().mTid = UtilsField.tid();
            boolean result = UtilsApp.gsBtCtrl().mBluetoothLeService.connect(addr);
            LogManager.d(TAG, "Connect request result=" + result);
        } else {
            LogManager.d(TAG, "Connect request mBluetoothLeService");
        }
        if (service != null) {
            service.setBleFind(System.currentTimeMillis());
        }
    }

    /**
     * Connects to a given device object; mTid is still taken from the current tid rather than from
     * dev.
     */
    public static void connect(final BluetoothDevice dev) {
        if(UtilsApp.gsBtCtrl().mBluetoothLeService == null && BluetoothLeService._me != null) {
            UtilsApp.gsBtCtrl().mBluetoothLeService = BluetoothLeService._me;
        }
        if (UtilsApp.gsBtCtrl().mBluetoothLeService != null) {
            UtilsApp.gsBtCtrl().mTid = UtilsField.tid();
            boolean result = UtilsApp.gsBtCtrl().mBluetoothLeService.connect(dev);
            LogManager.d(TAG, "Connect request result=" + result);
        } else {
            LogManager.d(TAG, "Connect request mBluetoothLeService");
        }
    }

    public static void connect(final String macaddr) {
        if(UtilsApp.gsBtCtrl().mBluetoothLeService == null && BluetoothLeService._me != null) {
            UtilsApp.gsBtCtrl().mBluetoothLeService = BluetoothLeService._me;
        }
        if (UtilsApp.gsBtCtrl().mBluetoothLeService != null) {
            UtilsApp.gsBtCtrl().mTid = UtilsField.tid();
            boolean result = UtilsApp.gsBtCtrl().mBluetoothLeService.connect(macaddr);
            LogManager.d(TAG, "Connect request result=" + result);
        } else {
            LogManager.d(TAG, "Connect request mBluetoothLeService");
        }
    }

    /**
     * Besides dropping the link, it erases the stored MAC for the current tid. Because the
     * auto-connect runnable needs a non-empty address, this stops automatic reconnection until a
     * MAC is stored again.
     */
    public static void disconnect() {
        if (UtilsApp.gsBtCtrl().mBluetoothLeService != null) {
            UtilsApp.gsBtCtrl().mBluetoothLeService.disconnect();
        }

        UtilsVar.setBTMac(UtilsField.tid(), "");
        BLESend.setConnect(false);
        MyApplication.getInstance().bleDisConnThird(UtilsField.getDevType(null));
    }
    
    /**
     * Drops the link but keeps the stored MAC, so checkAutoConnect can reconnect later. The device
     * is marked offline only when a service reference exists.
     */
    public static void forceDisconnect() {
        LogManager.d(TAG, "Connect request forceDisconnect");
        if (UtilsApp.gsBtCtrl().mBluetoothLeService != null) {
            UtilsApp.gsBtCtrl().mBluetoothLeService.disconnect();
            UtilsField.setBtOnline(UtilsField.tid(), false);
        }
	}

    public static void close() {
        if (UtilsApp.gsBtCtrl().mBluetoothLeService != null) {
            UtilsApp.gsBtCtrl().mBluetoothLeService.close();
        }
    }

    /**
     * Lists the six actions that mGattUpdateReceiver handles. Each new branch in onReceive needs
     * its action added here, or it is never delivered.
     */
    public static IntentFilter makeGattUpdateIntentFilter() {
        //设置过滤器
        BluetoothLeService.checkReceiver();
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_ShakeUtils_LOCK);       // 锁
        intentFilter.addAction(BluetoothLeService.ACTION_ShakeUtils_UNLOCK);     // 解锁
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);    // 连接中断
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED); // 发现服务
        // 命令下发有接收到情况数据下发
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        return intentFilter;
    }

    /**
     * Builds head + one length byte + the command's bytes, the latter two hex-encoded by Hex. For
     * example, head "AA" with cmd "AB" appends length 0x02 and bytes 0x41 0x42. The length counts
     * chars, not encoded bytes, and the byte cast keeps only the low 8 bits, so 256 chars encode
     * as 0.
     */
    public static String getCmd(String head, String cmd) {
        String ret = head;
        byte[] val = new byte[]{(byte)cmd.length()};
        ret += Hex.encodeHexStr(val);

        byte[] ts = cmd.getBytes();
        String hh = Hex.encodeHexStr(ts);

        ret += hh;
        return ret;
    }
    
    /**
     * Adopts BluetoothLeService._me when no reference is held. It is true only when the service
     * reports BluetoothProfile.STATE_CONNECTED.
     */
    public static boolean isConnected() {
        if(UtilsApp.gsBtCtrl().mBluetoothLeService == null) {
            UtilsApp.gsBtCtrl().mBluetoothLeService = BluetoothLeService._me;
        }
        if(UtilsApp.gsBtCtrl().mBluetoothLeService == null) {
            return false;
        }

        return UtilsApp.gsBtCtrl().mBluetoothLeService.connState() == BluetoothProfile.STATE_CONNECTED;
    }

    public static void sendValid() {
        BLESend.sendValid();
    }

    /**
     * Sets the service's _tcondelay to now plus delay milliseconds; nothing happens when no
     * service is held.
     */
    public static void setConnDelay(int delay) {
        if(UtilsApp.gsBtCtrl().mBluetoothLeService == null) {
            return;
        }

        UtilsApp.gsBtCtrl().mBluetoothLeService._tcondelay = System.currentTimeMillis() + delay;
    }

    public static void onReadRemoteRssi() {
        if(UtilsApp.gsBtCtrl().mBluetoothLeService == null) {
            return;
        }
        UtilsApp.gsBtCtrl().mBluetoothLeService.onReadRemoteRssi();
    }

    /**
     * Writes to the ctrl characteristic through writeCtrl. When UUID_SERVICE is still null it
     * starts a binding pass and returns false, so the caller must retry after binding. On success
     * it resets the failure counter and stamps tmsend.
     */
    public static boolean sendCtrl(String val) {
        if(!isConnected()) {
            return false;
        }

        if(UtilsApp.gsBtCtrl().mBluetoothLeService == null) {
            return false;
        }

        if(UUID_SERVICE == null) {
            displayGattServices(UtilsApp.gsBtCtrl().mBluetoothLeService.getSupportedGattServices());
            return false;
        }

        if(UUID_SERVICE == null)
            return false;

        long tm = System.currentTimeMillis();

        LogManager.i("bt send", val);
        if(!UtilsApp.gsBtCtrl().mBluetoothLeService.writeCtrl(UtilsApp.gsBtCtrl().mGattCharacteristicCtrl, val, 0)) {
            LogManager.e("bt send failed", val);
            return false;
        }

        tmsfcnt = 0;
        tmsend = tm;
        return true;
    }

    //根据格式分拆数据
    static public boolean sendCfg(final String cmd, int format) {
        if(UtilsApp.gsBtCtrl().mBluetoothLeService == null) {
            return false;
        } else if(MY_SERVICE_UUID_NOTI.isEmpty()) {
            if(UtilsApp.gsBtCtrl().mGattCharacteristicWrite == null) {
                return false;
            }
        } else if(UtilsApp.gsBtCtrl().mGattCharacteristicWrite == null
                || UtilsApp.gsBtCtrl().mGattCharacteristicNoti == null) {
            return false;
        }

        try {
            String scmd = cmd;
            while(scmd.length() > 40) {
                String tmp = scmd.substring(0, 40);
                scmd = scmd.substring(40);

                boolean result = sendCfgDo(tmp, format);

                SystemClock.sleep(55);
            }

            if(scmd.length() > 0) {
                boolean result = sendCfgDo(scmd, format);
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
            return false;
        }catch(Exception e) {
            return false;
        }

        return true;
    }

    //发送时需要检查发送数据的对应情况
    static public synchronized boolean sendCfgCheck(String cmd) {
        long tm = System.currentTimeMillis();

        if (tm - tlsendcmd < 80) {
            return false;
        }

        tlsendcmd = tm;
        sendCfgDo(cmd, 0);

        return true;
    }

    /**
     * Converts the characters to hex with Hex.char2hex, then goes through the paced
     * sendCfg(String).
     */
    public static synchronized boolean sendCfgAscii(String val) {
        return sendCfg(Hex.char2hex(val.toCharArray()));
    }

    /**
     * Reserved send time shared by sendCfg(String) and sendCfgCheck. It can lie in the future,
     * covering the sleep time of chunks still being written.
     */
    static long tlsendcmd = 0;

    //防止连包出错, 大于60ms进行处理
    static public synchronized boolean sendCfg(String cmd) {
        if(UtilsApp.gsBtCtrl().mBluetoothLeService == null) {
            return false;
        }

        long tm = System.currentTimeMillis();

        if(tm - tlsendcmd < 60) {
            final String testcmd = cmd;
            // Delay is tlsendcmd - tm + 60. With tlsendcmd=1000 and tm=1030 it waits 30 ms; with a
            // reservation at 1100 it waits 130 ms.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    String scmd = testcmd;
                    try {
                        while(scmd.length() > 40) {
                            String tmp = scmd.substring(0, 40);
                            scmd = scmd.substring(40);

                            boolean result = sendCfgDo(tmp, 0);

                            SystemClock.sleep(50);
                        }

                        if(scmd.length() > 0) {
                            boolean result = sendCfgDo(scmd, 0);
                        }

                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }catch(Exception e) {
                    }
                }
            }, (int)(tlsendcmd - tm + 60));
            // Reserves from now: 100 characters give (100/40)*50 = 100 ms. Integer division
            // ignores the partial last chunk.
            tlsendcmd = tm + ((cmd.length() / 40) * 50);
            return true;
        }

        tlsendcmd = tm + ((cmd.length() / 40) * 50);

        try {
            String scmd = cmd;
            while(scmd.length() > 40) {
                String tmp = scmd.substring(0, 40);
                scmd = scmd.substring(40);

                boolean result = sendCfgDo(tmp, 0);

                if(result == false) {
                    return false;
                }
                SystemClock.sleep(50);
            }

            if(scmd.length() > 0) {
                boolean result = sendCfgDo(scmd, 0);
                return result;
            }

            return true;
        } catch (NullPointerException e) {
            e.printStackTrace();
        }catch(Exception e) {
        }

        return false;
    }

    /**
     * Generation counter for sendCfg_3 retries. Each new sendCfg_3 or cleanRetry bumps it, so
     * retries already scheduled see a different value and skip.
     */
    public static long _retryseq = 0;
    public static void cleanRetry() {
        _retryseq++;
    }

    //发送一次, 再延时重发两次
    public static boolean sendCfg_3(final String cmd) {
        if(UtilsApp.gsBtCtrl().mBluetoothLeService == null) {
            return false;
        } else if(MY_SERVICE_UUID_NOTI.isEmpty()) {
            if(UtilsApp.gsBtCtrl().mGattCharacteristicWrite == null) {
                return false;
            }
        } else if(UtilsApp.gsBtCtrl().mGattCharacteristicWrite == null
                || UtilsApp.gsBtCtrl().mGattCharacteristicNoti == null) {
            return false;
        }

        final long retry = ++_retryseq;

        int timeout = ((cmd.length() / 40) + (cmd.length() % 40 > 0 ? 1 : 0)) * 50;

        sendCfg(cmd);

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if(retry == _retryseq)
                    sendCfg(cmd);
            }
        }, timeout);

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if(retry == _retryseq)
                    sendCfg(cmd);
            }
        }, timeout * 2);

        return false;
    }

    /**
     * True means the MTU request was handed to the service, not that the MTU changed.
     */
    public static boolean setMtu(int mtu) {
        if(UtilsApp.gsBtCtrl().mBluetoothLeService == null) {
            return false;
        }

        UtilsApp.gsBtCtrl().mBluetoothLeService.setMtu(mtu);

        return true;
    }

    /**
     * Failure bookkeeping for sendCfgDo: tmsflst is the last failed write, tmsfcnt counts failures
     * spaced more than 1500 ms apart, and tmsend is the last successful write.
     */
    private static long tmsfbg = 0;
    private static long tmsflst = 0;
    private static int tmsfcnt = 0;
    public static long tmsend = 0;
    /**
     * Single write of cmd to the Write characteristic with the given format. It returns false when
     * not connected, or when services are unbound (that also starts a binding pass). Failures at
     * t=0, 1000 and 3000 ms raise tmsfcnt at 0 and 3000 only, since each failure moves tmsflst;
     * any success resets the count.
     */
    public static boolean sendCfgDo(String cmd, int format) {
        if(!isConnected()) {
            return false;
        }

        if(UtilsApp.gsBtCtrl().mBluetoothLeService == null) {
            return false;
        }

        if(UUID_SERVICE == null) {
            displayGattServices(UtilsApp.gsBtCtrl().mBluetoothLeService.getSupportedGattServices());
            return false;
        }

        if(UUID_SERVICE == null)
            return false;

        long tm = System.currentTimeMillis();

        LogManager.i("bt send", cmd);
        if(!UtilsApp.gsBtCtrl().mBluetoothLeService.writeCharacteristic(UtilsApp.gsBtCtrl().mGattCharacteristicWrite, cmd, format)) {
            LogManager.e("bt send failed", cmd);
            if(tm - tmsflst > 1500) {
                tmsfcnt++;
            }

            tmsflst = tm;
            return false;
        }

        tmsfcnt = 0;
        tmsend = tm;
        return true;
    }

    /**
     * Raw byte write. Unlike sendCfgDo, it continues in the same call when the binding pass fills
     * UUID_SERVICE, and a failed write neither logs nor counts.
     */
    public static boolean sendCfg(byte[] val) {
        if(!isConnected()) {
            return false;
        }

        if(UtilsApp.gsBtCtrl().mBluetoothLeService == null) {
            return false;
        }

        if(UUID_SERVICE == null) {
            displayGattServices(UtilsApp.gsBtCtrl().mBluetoothLeService.getSupportedGattServices());
        }

        if(UUID_SERVICE == null)
            return false;

        long tm = System.currentTimeMillis();

        if(!UtilsApp.gsBtCtrl().mBluetoothLeService.writeCharacteristic(UtilsApp.gsBtCtrl().mGattCharacteristicWrite, val)) {
            return false;
        }

        tmsfcnt = 0;
        tmsend = tm;
        return true;
    }

    /**
     * Requires mBluetoothLeService to be set; there is no null guard. The result arrives through
     * the service's callbacks, not as a return value.
     */
    public static void readCtrlCharacteristic() {
        UtilsApp.gsBtCtrl().mBluetoothLeService.readCharacteristic(UtilsApp.gsBtCtrl().mGattCharacteristicRead);
    }

    public static void readCfgCharacteristic() {
        UtilsApp.gsBtCtrl().mBluetoothLeService.readCharacteristic(UtilsApp.gsBtCtrl().mGattCharacteristicWrite);
    }

    /**
     * Reposts received data to the main looper, so BLESend.onRecvice always runs on the main
     * thread, in arrival order, whichever thread the broadcast came on.
     */
    public static void onMessage(final String msg)
    {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                BLESend.onRecvice(msg);
            }
        });
    }

    protected static final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Names for BluetoothGattService type 0 (primary) and 1 (secondary), used only in logs. Other
     * values map to null.
     */
    private static HashMap<Integer, String> serviceTypes = new HashMap<Integer, String>();;
    static {
    	serviceTypes.put(0, "PRIMARY");
    	serviceTypes.put(1, "SECONDARY");
    }
    
    public static String getServiceType(int typeIndex) {
    	return serviceTypes.get(typeIndex);
    }

    /**
     * Binds characteristics from the discovered services. init runs first so the UUID strings
     * match the current device, and binding stops if WRITE or READ is empty. Every characteristic
     * of every service is tested, and a later match overwrites an earlier one. sendValid fires
     * each time the write path is bound, and when NOTI is configured the notify characteristic
     * must be bound too, so it can run more than once per discovery.
     */
    public static void displayGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;

        init();

        if(MY_SERVICE_UUID_WRITE.isEmpty() || MY_SERVICE_UUID_READ.isEmpty()) {
            return;
        }

        String binduuid = "";
        
        for (BluetoothGattService gattService : gattServices) {
        	int type = gattService.getType();
        	Log.e(TAG, "-->service type:" + BluetoothControl.getServiceType(type));
        	Log.e(TAG, "-->includedServices size:" + gattService.getIncludedServices().size());
        	Log.e(TAG, "-->service uuid:" + gattService.getUuid());

        	try {
	            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();

	            for(BluetoothGattCharacteristic t : gattCharacteristics){
	                t.getUuid().toString().toUpperCase();

	                // 4位短uuid时按第5~8位匹配, 否则按完整uuid匹配
	                if(BluetoothControl.MY_SERVICE_UUID_CTRL.length() == 4) {
	                    // When WRITE equals CTRL, one characteristic serves as both. Without NOTI
	                    // its notifications are enabled here; with NOTI, sendValid waits until the
	                    // notify characteristic is also bound.
	                    if(BluetoothControl.MY_SERVICE_UUID_WRITE.equals(BluetoothControl.MY_SERVICE_UUID_CTRL)) {
                            if(t.getUuid().toString().toUpperCase().substring(4, 8).equals(BluetoothControl.MY_SERVICE_UUID_CTRL))
                            {
                                binduuid = t.getUuid().toString();
                                LogManager.e(TAG, "---->binduuid ctrl:" + binduuid);

                                List<BluetoothGattDescriptor> descriptor = t.getDescriptors();

                                UtilsApp.gsBtCtrl().mGattCharacteristicCtrl = t;
                                UtilsApp.gsBtCtrl().mGattCharacteristicWrite = t;

                                BluetoothControl.UUID_SERVICE = gattService.getUuid();
                                BluetoothControl.UUID_WRITE = t.getUuid();

                                if(BluetoothControl.MY_SERVICE_UUID_NOTI.isEmpty()) {
                                    UtilsApp.gsBtCtrl().mBluetoothLeService.setCharacteristicNotification(t, true);
                                    sendValid();
                                }else {
                                    if(UtilsApp.gsBtCtrl().mGattCharacteristicNoti != null) {
                                        sendValid();
                                    }
                                }
                            }
                        }else {
                            // Separate ctrl and write characteristics: the ctrl one gets
                            // notifications, and binding the write one fixes UUID_SERVICE and
                            // sends validation.
                            if(t.getUuid().toString().toUpperCase().substring(4, 8).equals(BluetoothControl.MY_SERVICE_UUID_CTRL))
                            {
                                binduuid = t.getUuid().toString();
                                LogManager.e(TAG, "---->binduuid ctrl:" + binduuid);

                                UtilsApp.gsBtCtrl().mGattCharacteristicCtrl = t;
                                BluetoothControl.UUID_CTRL = t.getUuid();

                                UtilsApp.gsBtCtrl().mBluetoothLeService.setCharacteristicNotification(t, true);
                            }

                            if(t.getUuid().toString().toUpperCase().substring(4, 8).equals(BluetoothControl.MY_SERVICE_UUID_WRITE))
                            {
                                binduuid = t.getUuid().toString();
                                LogManager.e(TAG, "---->binduuid write:" + binduuid);

                                UtilsApp.gsBtCtrl().mGattCharacteristicWrite = t;
                                BluetoothControl.UUID_WRITE = t.getUuid();
                                BluetoothControl.UUID_SERVICE = gattService.getUuid();

                                sendValid();
                            }
                        }

                        if(!BluetoothControl.MY_SERVICE_UUID_NOTI.isEmpty()){
                            if(t.getUuid().toString().toUpperCase().substring(4, 8).equals(BluetoothControl.MY_SERVICE_UUID_NOTI))
                            {
                                binduuid = t.getUuid().toString();
                                LogManager.e(TAG, "---->binduuid noti :" + BluetoothControl.MY_SERVICE_UUID_NOTI);

                                UtilsApp.gsBtCtrl().mGattCharacteristicNoti = t;
                                UtilsApp.gsBtCtrl().mBluetoothLeService.setCharacteristicNotification(t, true);
                                if(UtilsApp.gsBtCtrl().mGattCharacteristicWrite != null) {
                                    sendValid();
                                }
                            }
                        }

                        // A NOTI2 match also goes into mGattCharacteristicNoti, replacing a NOTI
                        // match found earlier in the loop.
                        if(!BluetoothControl.MY_SERVICE_UUID_NOTI2.isEmpty()){
                            if(t.getUuid().toString().toUpperCase().substring(4, 8).equals(BluetoothControl.MY_SERVICE_UUID_NOTI2))
                            {
                                binduuid = t.getUuid().toString();
                                LogManager.e(TAG, "---->binduuid noti :" + BluetoothControl.MY_SERVICE_UUID_NOTI2);

                                UtilsApp.gsBtCtrl().mGattCharacteristicNoti = t;
                                UtilsApp.gsBtCtrl().mBluetoothLeService.setCharacteristicNotification(t, true);
                                if(UtilsApp.gsBtCtrl().mGattCharacteristicWrite != null) {
                                    sendValid();
                                }
                            }
                        }
	                }else {
                        // Full form: the configured strings are compared with upper-cased UUIDs,
                        // so they match only when written in upper case. Equality is used for the
                        // combined case, substring containment otherwise.
                        if(BluetoothControl.MY_SERVICE_UUID_WRITE.equals(BluetoothControl.MY_SERVICE_UUID_CTRL)) {
                            if(t.getUuid().toString().toUpperCase().equals(BluetoothControl.MY_SERVICE_UUID_CTRL))
                            {
                                binduuid = t.getUuid().toString();
                                LogManager.e(TAG, "---->binduuid ctrl:" + binduuid);

                                List<BluetoothGattDescriptor> descriptor = t.getDescriptors();

                                UtilsApp.gsBtCtrl().mGattCharacteristicCtrl = t;
                                UtilsApp.gsBtCtrl().mGattCharacteristicWrite = t;

                                BluetoothControl.UUID_SERVICE = gattService.getUuid();
                                BluetoothControl.UUID_WRITE = t.getUuid();

                                if(BluetoothControl.MY_SERVICE_UUID_NOTI.isEmpty()) {
                                    UtilsApp.gsBtCtrl().mBluetoothLeService.setCharacteristicNotification(t, true);
                                    sendValid();
                                }else {
                                    if(UtilsApp.gsBtCtrl().mGattCharacteristicNoti != null) {
                                        sendValid();
                                    }
                                }
                            }
                        }else {
                            if(t.getUuid().toString().toUpperCase().contains(BluetoothControl.MY_SERVICE_UUID_CTRL))
                            {
                                binduuid = t.getUuid().toString();
                                LogManager.e(TAG, "---->binduuid ctrl:" + binduuid);

                                UtilsApp.gsBtCtrl().mGattCharacteristicCtrl = t;
                                BluetoothControl.UUID_CTRL = t.getUuid();

                                UtilsApp.gsBtCtrl().mBluetoothLeService.setCharacteristicNotification(t, true);
                            }

                            if(t.getUuid().toString().toUpperCase().contains(BluetoothControl.MY_SERVICE_UUID_WRITE))
                            {
                                binduuid = t.getUuid().toString();
                                LogManager.e(TAG, "---->binduuid write:" + binduuid);

                                UtilsApp.gsBtCtrl().mGattCharacteristicWrite = t;
                                BluetoothControl.UUID_WRITE = t.getUuid();
                                BluetoothControl.UUID_SERVICE = gattService.getUuid();

                                sendValid();
                            }
                        }

                        if(!BluetoothControl.MY_SERVICE_UUID_NOTI.isEmpty()){
                            if(t.getUuid().toString().toUpperCase().contains(BluetoothControl.MY_SERVICE_UUID_NOTI))
                            {
                                binduuid = t.getUuid().toString();
                                LogManager.e(TAG, "---->binduuid noti :" + BluetoothControl.MY_SERVICE_UUID_NOTI);

                                UtilsApp.gsBtCtrl().mGattCharacteristicNoti = t;
                                UtilsApp.gsBtCtrl().mBluetoothLeService.setCharacteristicNotification(t, true);
                                if(UtilsApp.gsBtCtrl().mGattCharacteristicWrite != null) {
                                    sendValid();
                                }
                            }
                        }

                        if(!BluetoothControl.MY_SERVICE_UUID_NOTI2.isEmpty()){
                            if(t.getUuid().toString().toUpperCase().contains(BluetoothControl.MY_SERVICE_UUID_NOTI2))
                            {
                                binduuid = t.getUuid().toString();
                                LogManager.e(TAG, "---->binduuid noti :" + BluetoothControl.MY_SERVICE_UUID_NOTI2);

                                UtilsApp.gsBtCtrl().mGattCharacteristicNoti = t;
                                UtilsApp.gsBtCtrl().mBluetoothLeService.setCharacteristicNotification(t, true);
                                if(UtilsApp.gsBtCtrl().mGattCharacteristicWrite != null) {
                                    sendValid();
                                }
                            }
                        }
                    }
	            }
			} catch (ConcurrentModificationException e) {
				e.printStackTrace();
			}
        }
    }

    /**
     * True once a write characteristic is bound; setDisconnect makes it false again.
     */
    public static boolean checkCharatis() {
        return UtilsApp.gsBtCtrl().mGattCharacteristicWrite != null;
    }

    /**
     * Checks bonded devices for a name or address containing key. Devices without a name are
     * skipped, and an empty key matches the first named bonded device.
     */
    public static boolean isBound(String key) {
        BluetoothAdapter btada = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = btada.getBondedDevices();

        for(BluetoothDevice t : pairedDevices) {
            if(t.getName() == null)
                continue;

            if(t.getName().contains(key) || t.getAddress().contains(key)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Delegates to the service for a non-empty address; nothing happens without a service.
     */
    public void unBond(String adr) {
        if(mBluetoothLeService != null && !adr.isEmpty()) {
            mBluetoothLeService.unBond(adr);
        }
    }

    public void createBond() {
        if(mBluetoothLeService != null) {
            mBluetoothLeService.createBond();
        }
    }

    public void reBond() {
        if(mBluetoothLeService != null) {
            mBluetoothLeService.reBond();
        }
    }

    /**
     * Finds a connected classic Bluetooth device for the record. A 12-character tid is also
     * formatted as a MAC by SystemMethod.fmtMac. The adapter's hidden getConnectionState and each
     * bonded device's isConnected are called by reflection, and any reflection failure gives null.
     * Bonded devices are checked only when the adapter reports STATE_CONNECTED.
     */
    public static BluetoothDevice isConnectClassicBT(TreeNode dev) {
        if (dev == null) {
            return null;
        }

        String tid = UtilsField.getTid(dev);
        String btname = dev.get("bt_name");
        String addr = "";

        if (tid.length() == 12) {
            addr = SystemMethod.fmtMac(tid);
        }

        BluetoothAdapter btada = BluetoothAdapter.getDefaultAdapter();

        try {
            Method connta = BluetoothAdapter.class.getDeclaredMethod("getConnectionState", null);
            connta.setAccessible(true);
            int state = (int) connta.invoke(btada, null);
            boolean b = true;
            if (state == BluetoothAdapter.STATE_CONNECTED) {
                Log.d("test", "BluetoothAdapter.STATE_CONNECTED");
                Set<BluetoothDevice> pairedDevices = btada.getBondedDevices();
                Log.d("test", "devices:" + pairedDevices.size());
                for (BluetoothDevice t : pairedDevices) {
                    if (t.getName() == null)
                        continue;

                    Method isconn = BluetoothDevice.class.getDeclaredMethod("isConnected", null);
                    connta.setAccessible(true);
                    b = (boolean) isconn.invoke(t, null);
                    if (b) {
                        // Matches when the name contains tid, the name contains a non-empty
                        // bt_name, or the address equals the formatted MAC or the raw tid. An
                        // empty tid matches any connected named device.
                        if (t.getName().contains(tid)
                                || (!btname.isEmpty() && t.getName().contains(btname))
                                || t.getAddress().equals(addr)
                                || t.getAddress().equals(tid)) {
                            return t;
                        }
                    } else {
                        Log.d("test", t.getName() + " connect false(" + t.getAddress() + ")");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return null;
    }
}
