package com.mivenex.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for a BLE device, on Robolectric's Bluetooth shadows: a GATT peer at one address that
 * offers service FFE0 with FFE1 (write + notify, the frames of the drivers), FFE2 (ctrl) and
 * FFE3 (write, the frames on the second link). Every frame the app writes to FFE1 or FFE3 goes
 * to the responder; what it answers comes back as a notification of FFE1, the way
 * BluetoothLeService receives a device's reply.
 */
public class GattDeviceStandIn {

	/** The device's side of a driver's protocol: the reply to one written frame, or null. */
	public interface Responder {
		String reply(String frame);
	}

	static final UUID SERVICE = UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB");
	static final UUID DATA = UUID.fromString("0000FFE1-0000-1000-8000-00805F9B34FB");
	static final UUID CTRL = UUID.fromString("0000FFE2-0000-1000-8000-00805F9B34FB");
	static final UUID WRITE = UUID.fromString("0000FFE3-0000-1000-8000-00805F9B34FB");

	public final String address;
	public final List<String> written = new ArrayList<>();
	final Responder _responder;
	final BluetoothGattCharacteristic _data;
	final BluetoothGattService _service;
	BluetoothGatt _gatt;
	BluetoothGattCallback _app;

	/** Switches the phone's adapter on (with LE) and puts the device in reach at address. */
	public GattDeviceStandIn(String address, Responder responder) {
		this.address = address;
		_responder = responder;
		Context ctx = RuntimeEnvironment.getApplication();
		shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		_service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		_data = new BluetoothGattCharacteristic(DATA, BluetoothGattCharacteristic.PROPERTY_WRITE
				| BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
		_service.addCharacteristic(_data);
		_service.addCharacteristic(new BluetoothGattCharacteristic(CTRL, BluetoothGattCharacteristic.PROPERTY_WRITE,
				BluetoothGattCharacteristic.PERMISSION_WRITE));
		_service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
				BluetoothGattCharacteristic.PERMISSION_WRITE));
	}

	/**
	 * Accepts the connection the app opened (connectGatt) to this address: offers the service,
	 * listens to the writes and reports the link up, as a device in reach does.
	 */
	public boolean accept() {
		BluetoothDevice dev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		List<BluetoothGatt> gatts = shadowOf(dev).getBluetoothGatts();
		if (gatts.isEmpty()) {
			return false;
		}
		_gatt = gatts.get(gatts.size() - 1);
		ShadowBluetoothGatt sg = shadowOf(_gatt);
		sg.addDiscoverableService(_service);
		final BluetoothGattCallback app = sg.getGattCallback();
		_app = app;
		sg.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
				app.onConnectionStateChange(gatt, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt gatt, int status) {
				app.onServicesDiscovered(gatt, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
				app.onCharacteristicWrite(gatt, ch, status);
				if (!ch.getUuid().equals(DATA) && !ch.getUuid().equals(WRITE)) {
					return;
				}
				String frame = hex(ch.getValue());
				written.add(frame);
				String rsp = _responder.reply(frame);
				if (rsp != null) {
					notifyData(rsp);
				}
			}
		});
		sg.notifyConnection(address);
		if (!sg.isConnected()) {
			app.onConnectionStateChange(_gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		}
		return true;
	}

	/** Sends one notification of FFE1 (hex text) to the app. */
	public void notifyData(String rsp) {
		_data.setValue(bytes(rsp));
		_app.onCharacteristicChanged(_gatt, _data);
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02X", x & 0xFF));
		}
		return sb.toString();
	}

	/** The sum of the bytes (hex text), modulo 256: the checksum the drivers' frames close with. */
	static int sum(String hex) {
		int sum = 0;
		for (byte b : bytes(hex)) {
			sum += b & 0xFF;
		}
		return sum % 256;
	}

	static byte[] bytes(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}
}
