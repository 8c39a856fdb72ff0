package com.mivenex.Utils;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

/**
 * Bluetooth bond helpers.
 */
public class BtsUtils {
    static final String TAG = "BtsUtils";

    /** Drops the bond (pairing) with device through the hidden BluetoothDevice.removeBond(). */
    public static void removeBondHid(BluetoothDevice device) {
        if (device == null) return;
        try {
            device.getClass().getMethod("removeBond").invoke(device);
        } catch (Exception e) {
            Log.e(TAG, "removeBond " + device.getAddress() + ": " + e);
        }
    }
}
