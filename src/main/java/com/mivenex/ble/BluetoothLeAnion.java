package com.mivenex.ble;

import android.content.Context;

/**
 * Second GATT link of the app, to the anion module (BleOFAN_MOD writes through it). It is the
 * same plain link as the OBD one: connect, notify, writeCharacteristic(hex, count), isConnected.
 */
public class BluetoothLeAnion extends BluetoothLeOBD_Ble {
	public BluetoothLeAnion(Context ctx) {
		super(ctx);
	}
}
