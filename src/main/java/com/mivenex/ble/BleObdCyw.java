package com.mivenex.ble;

/**
 * OBD dongle driver (code 47). BluetoothLeOBD_Ble feeds it what the dongle sends; it speaks the
 * CY family protocol of BleCY02 (the first commit shows no OBD frames of its own).
 */
public class BleObdCyw extends BleCY02 {
	BluetoothLeOBD_Ble _obd;

	public BleObdCyw() {
	}

	public BleObdCyw(BluetoothLeOBD_Ble obd) {
		_obd = obd;
	}
}
