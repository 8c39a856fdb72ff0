/*
 * Listens for Bluetooth adapter and connectivity broadcasts through one lazily created receiver
 * instance and acts on the app's current device. When Bluetooth goes off, it disconnects the
 * device and refreshes its state; when Bluetooth comes on, it disconnects, restarts scanning and
 * then triggers auto-connect. Connectivity broadcasts update the static flags read by hasNetwork
 * and networkOff, and mark the device offline when there is no usable network. Registered
 * observers are notified only when the network type differs from the last one seen.
 */
package com.mivenex.export;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.mivenex.Cmd.SendAction;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.NetworkUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ble.BluetoothControl;

import java.util.ArrayList;
import java.util.List;

public class NetStateChangeReceiver extends BroadcastReceiver {
    private List<NetworkUtil.NetStateChangeObserver> mObservers = new ArrayList<>();

    /**
     * Read once when the class loads and afterwards replaced by notifyObservers; a broadcast whose
     * type equals this value tells observers nothing.
     */
    public static NetworkUtil.NetworkType mType=NetworkUtil.getNetworkType(MyApplication.getInstance());
    /**
     * -1 means no broadcast has been seen yet. blest holds the last adapter state, and netst is 0
     * after a no-network or unknown broadcast and 1 otherwise.
     */
    public static int blest=-1;
    public static int netst=-1;

    public static boolean hasNetwork() {
        return mType!= NetworkUtil.NetworkType.NETWORK_NO;
    }
    public static boolean networkOff()
    { return netst==0; }
    public static boolean bleOff()
    {
        // 10 and 13 are the values of BluetoothAdapter.STATE_OFF and STATE_TURNING_OFF, the same
        // states the receiver handles as off; the initial -1 counts as not off.
        if(blest==13||blest==10)return true;
        return false;
    }

    private static class InstanceHolder {
        /**
         * Holder idiom: INSTANCE is built on first use of the holder, and both the registered
         * receiver and the observer list live on it.
         */
        private static final NetStateChangeReceiver INSTANCE = new NetStateChangeReceiver();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A switch on a String needs a non-null action.
        switch (action) {
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                // The default 0 matches no case, so a missing extra changes nothing except blest.
                blest=intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,0);
                switch (blest) {
                    case BluetoothAdapter.STATE_OFF:
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        // The disconnect and state refresh happen only when a current device
                        // exists.
                        if(UtilsField.curdev()!=null) {
                            BluetoothControl.disconnect();
                            UtilsField.updateBtSt();
                        }
                        break;
                    case BluetoothAdapter.STATE_ON:
                        // Any failure from disconnect is ignored so that scanning still restarts;
                        // auto-connect is then posted to the main thread 150 ms later.
                        try {
                            BluetoothControl.disconnect();
                        } catch (Exception e) {
                        } finally {
                            MyApplication.getInstance().restartBleScan();
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    BluetoothControl.checkAutoConnect2();
                                }
                            },150);
                        }
                        break;
                }
                break;
            case ConnectivityManager.CONNECTIVITY_ACTION:
                NetworkUtil.NetworkType type = NetworkUtil.getNetworkType(context);
                notifyObservers(type);

                // NETWORK_UNKNOWN counts as offline here, but observers receive it through
                // onNetConnected, since notifyObservers calls onNetDisconnected only for
                // NETWORK_NO.
                if(type== NetworkUtil.NetworkType.NETWORK_UNKNOWN||type== NetworkUtil.NetworkType.NETWORK_NO){
                    netst=0;
                    TreeNode node=UtilsField.curdev();
                    if(node!=null) {
                        // Both lloc online flags are set to "0" before the lloc node is pushed and
                        // an update is sent.
                        node.set("lloc.gsmol","0");
                        node.set("lloc.gpsol","0");
                        UtilsField.updateOnline(node.node("lloc"));
                        UtilsField.sendUpdate(0,null);
                    }
                }else {
                    // For any other type, the device state is queried again.
                    SendAction.queryDevSt();
                    netst=1;
                }
                break;
        }
    }
    /**
     * Bound to the main looper, so the delayed auto-connect runs on the UI thread.
     */
    protected final Handler mHandler =new Handler(Looper.getMainLooper());
    /**
     * 注册网络及蓝牙状态广播监听
     * @param mContext
     */
    public static void registerReceiver(Context mContext) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // From API 33 the overload with an export flag is used; RECEIVER_EXPORTED lets these
        // system broadcasts reach the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(NetStateChangeReceiver.InstanceHolder.INSTANCE, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            mContext.registerReceiver(NetStateChangeReceiver.InstanceHolder.INSTANCE, intentFilter);
        }
    }

    public static void unRegisterReceiver(Context mContext) {
        try {
            // Unregistering a receiver that isn't registered throws IllegalArgumentException;
            // swallowing it lets this call be repeated.
            mContext.unregisterReceiver(NetStateChangeReceiver.InstanceHolder.INSTANCE);
        }catch (Exception e){

        }
    }

    public static void registerObserver(NetworkUtil.NetStateChangeObserver observer) {
        if (observer == null) return;
        // Duplicates are skipped, so an observer is notified once per change.
        if (!InstanceHolder.INSTANCE.mObservers.contains(observer)) {
            InstanceHolder.INSTANCE.mObservers.add(observer);
        }
    }

    public static void unRegisterObserver(NetworkUtil.NetStateChangeObserver observer) {
        if (observer == null) return;
        if (InstanceHolder.INSTANCE.mObservers == null) return;
        InstanceHolder.INSTANCE.mObservers.remove(observer);
    }

    private void notifyObservers(NetworkUtil.NetworkType networkType) {
        // Only a change of type is reported, so a broadcast that repeats the type read at class
        // load reaches no observer.
        if (mType == networkType) return;
        mType = networkType;
        if (networkType == NetworkUtil.NetworkType.NETWORK_NO) {
            for (NetworkUtil.NetStateChangeObserver observer : mObservers) {
                observer.onNetDisconnected();
            }
        } else {
            for (NetworkUtil.NetStateChangeObserver observer : mObservers) {
                observer.onNetConnected(networkType);
            }
        }
    }
}
