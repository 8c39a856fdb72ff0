package com.mivenex.ble;

import android.content.Context;

/**
 * Second GATT link of the app, to the anion module (BleOFAN_MOD writes through it). It is the
 * same plain link as the OBD one: connect, notify, writeCharacteristic(hex, count), isConnected.
 */
public class BluetoothLeAnion extends BluetoothLeOBD_Ble {
	BleOFAN_MOD _anion = new BleOFAN_MOD(this);

	public BluetoothLeAnion(Context ctx) {
		super(ctx);
	}

	@Override
	protected void onLinked() {
		BLESend.setBleAnion(_anion);
	}

	@Override
	protected IBleCmd driver() {
		return _anion;
	}
}
