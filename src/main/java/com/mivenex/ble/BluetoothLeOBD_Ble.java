/*
 * Manages one Android BLE GATT link to an OBD adapter. connect() or delayConnect() opens the link,
 * and mGattCallback tracks its state; on connect it starts service discovery plus a delayed
 * two-stage watchdog (waitService, then checkService). displayGattServices binds the read/notify
 * and write characteristics by matching UUID substrings. Outgoing hex strings go through
 * writeCharacteristic, which records a resend budget in retryList that onCharacteristicWrite
 * spends on failure. Incoming notifications and reads are hex-encoded by broadcastUpdate and
 * passed to the driver from driver(). Connection fields are guarded by the instance monitor shared
 * by the synchronized methods and the callback's synchronized blocks.
 */
package com.mivenex.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.ArrayMap;
import android.util.Log;
import android.view.Gravity;

import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsVar;

import java.lang.reflect.Method;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.altbeacon.beacon.logging.LogManager;

public class BluetoothLeOBD_Ble {
	private final static String TAG = "BluetoothLeOBD_Ble";
	public static String MY_SERVICE_UUID_SERVICE = "0000FFE0-0000-1000-8000-00805F9B34FB";// 4.0BLE服务uuid
	/**
	 * READ and WRITE are matched as substrings of each characteristic's uppercased UUID string in
	 * displayGattServices, and of the raw UUID string in broadcastUpdate.
	 */
	public static String MY_SERVICE_UUID_READ = "0000FFE1-0000-1000-8000-00805F9B34FB";// 4.0BLE读写通道uuid
	public static String MY_SERVICE_UUID_WRITE = "0000FFE3-0000-1000-8000-00805F9B34FB";// 4.0BLE读写通道uuid
	public static String MY_SERVICE_UUID_KEY = "";// 4.0BLE服务uuid
	public static String MY_SERVICE_UUID_NOTI = "";// 4.0BLE读写通道uuid
	/**
	 * Set by displayGattServices from the matched write characteristic and its service;
	 * writeCharacteristic resolves its target from these, not from its characteristic argument.
	 * Being static, they are shared by every instance and kept across reconnects.
	 */
	public static UUID UUID_SERVICE = null;
	public static UUID UUID_WRITE = null;
	/**
	 * Standard Client Characteristic Configuration descriptor (0x2902), the only descriptor
	 * written when notifications are enabled.
	 */
	private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Points at the most recently constructed instance; onDestroy clears it.
	 */
	static public BluetoothLeOBD_Ble _me = null;
	/* Definition Command */
	public static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
	public static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
	public static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	public static String ACTION_DATA_AVAILABLE = "com.example.blue4ftooth.le.ACTION_DATA_AVAILABLE";
	public static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

	public static String ACTION_ShakeUtils_LOCK = "com.example.bluetooth.le.ACTION_ShakeUtils_LOCK";
	public static String ACTION_ShakeUtils_UNLOCK = "com.example.bluetooth.le.ACTION_ShakeUtils_UNLLOCK";

	/**
	 * Incremented on each STATE_DISCONNECTED callback and shared by all instances.
	 */
	static int disconnectCount = 0;

	/**
	 * Set ahead of time by connect, delayConnect, disconnect and close, and set again by
	 * onConnectionStateChange; writeCharacteristic writes only while it is STATE_CONNECTED.
	 */
	private int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
	public int mRunFlag = 0;
	public Context _srv = null;

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	public BluetoothDevice _device;
	public BluetoothGattCharacteristic mGattCharacteristicWrite;
	public BluetoothGattCharacteristic mGattCharacteristicNoti;
	public BluetoothGattCharacteristic mGattCharacteristicRead;
	public BroadcastReceiver mGattUpdateReceiver;
	public String mTid;
	private long _tmdis = 0;
	private long _tmcon = 0;
	public boolean mCrash = false;
	private boolean mConnected = false;

	public String mAddr = "";

	/**
	 * driver() returns this same object and onLinked() hands it to BLESend; it receives this
	 * during field initialization, before the constructor body runs.
	 */
	public BleObdCyw bleobd = new BleObdCyw(this);;

	/**
	 * The watchdog runnables of waitService and checkService are posted here; the handler uses the
	 * looper of the constructing thread, and posted runnables do not pass through the callback,
	 * which returns false.
	 */
	Handler hServiceWait = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {

			return false;
		}
	});

	/**
	 * tmchk1 and tmchk2 stamp the latest waitService and checkService runs, so a restart from a
	 * newer connection makes older pending checks skip their work.
	 */
	long tmchk2 = 0;

	long tmchk1 = 0;

	long _discount = 0;

	// Implements callback methods for GATT events that the app cares about. For
	// example,
	// connection change and services discovered.
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		/**
		 * 所有蓝牙连接结果状态以及改变的状态都会在下面这个方法里面进行回调
		 */
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Uses the same monitor as connect, disconnect, close and the write methods, so handle
			// swaps here do not interleave with them.
			synchronized (BluetoothLeOBD_Ble.this) {
				long _tm = System.currentTimeMillis();
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					gatt.getDevice();
					mConnectionState = BluetoothProfile.STATE_CONNECTED;
					LogManager.i(TAG, "Connected to GATT server.");
					mBluetoothGatt = gatt;
					// Discovery is requested at once; waitService re-checks after 3 s in case no
					// write characteristic gets bound.
					Log.i(TAG, "Attempting to start service discovery:" + mBluetoothGatt.discoverServices());
					waitService();
					MyApplication.getInstance().checkThread();
					// Clearing conntime removes any pending throttle in connect().
					commtime = 0;
					conntime = 0;
					_tmcon = _tm;
					_discount = 0;
					// Publishes the driver to BLESend on every successful connect.
					onLinked();
					ToastUtil.makeText("OBDBLE connected",Gravity.CENTER);
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					disconnectCount++;
					if (mBluetoothGatt != null) {
						// Only a stored handle that differs from the reporting one is disconnected
						// and closed here, and the stored field is cleared in either case. The
						// reporting handle is closed below in every case.
						if (!mBluetoothGatt.equals(gatt)) {
							mBluetoothGatt.disconnect();
							mBluetoothGatt.close();
						}
						mBluetoothGatt = null;
					} else {
						mBluetoothGatt = null;
					}

					// The reporting handle is closed even when it was the stored one; with the
					// field now null, the next connect() goes through connectGatt again.
					gatt.close();
					_tmdis = _tm;
					conntime = 0;
					mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
				} else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
					mConnectionState = BluetoothProfile.STATE_DISCONNECTING;
				} else if (newState == BluetoothProfile.STATE_CONNECTING) {
					mConnectionState = BluetoothProfile.STATE_CONNECTING;
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Failed discovery is only logged; the retry comes from waitService, which rediscovers
			// when no notify characteristic is bound.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				displayGattServices(gatt.getServices());
			} else {
				Log.w(TAG, "onServicesDiscovered received: " + status);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// Encoded as uppercase hex because retryList is looked up by this string; an entry
			// matches only when the original write used the same uppercase text.
			byte[] vals = characteristic.getValue();
			String datas = "";
			if (vals != null && vals.length > 0) {
				final StringBuilder stringBuilder = new StringBuilder(vals.length);
				for (byte byteChar : vals) {
					stringBuilder.append(String.format("%02X", byteChar));
				}
				datas = stringBuilder.toString();
			}
			// A successful write returns here and leaves its retryList entry in place; the next
			// write of the same data removes it.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				return;
			}
			int sendcnt = 0;
			synchronized (BluetoothLeOBD_Ble.this) {
				if (retryList.containsKey(datas)) {
					sendcnt = retryList.get(datas);
				}
			}
			// Example: writeCharacteristic(c, "AB", 2) stores 2; a failure resends with 1, which
			// stores 1; a second failure resends with 0, which stores nothing; a third failure
			// logs Send failed. A resend that the stack does not queue stores nothing either.
			if (sendcnt > 0) {
				writeCharacteristic(characteristic, datas, sendcnt - 1);
				LogManager.e("BLE notify", "resend failed " + status + datas);
			} else {
				LogManager.e("BLE notify", "Send failed" + status + datas);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

		}

	};

	/**
	 * Every non-empty value is hex-encoded by one of the branches below, whatever the UUID, and
	 * handed to the link's driver (driver().onRecvice). If several branches match, the last one wins. For example, bytes
	 * 0x01 0x3E become "013E". Null or empty values never reach the parser.
	 */
	private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
		final Intent intent = new Intent(action);
		boolean isWr = false;
		StringBuilder stringBuilder = null;
		if (characteristic.getUuid().toString().contains(MY_SERVICE_UUID_WRITE)) {
			final byte[] data = characteristic.getValue();
			if (data != null && data.length > 0) {
				stringBuilder = new StringBuilder(data.length);
				for (byte byteChar : data)
					stringBuilder.append(String.format("%02X", byteChar));
				intent.putExtra(EXTRA_DATA, stringBuilder.toString());
				isWr = true;
			}
		}
		if (characteristic.getUuid().toString().contains(MY_SERVICE_UUID_READ)) {// 特征值的改变
			final byte[] data = characteristic.getValue();
			if (data != null && data.length > 0) {
				stringBuilder = new StringBuilder(data.length);
				for (byte byteChar : data)
					stringBuilder.append(String.format("%02X", byteChar));
				intent.putExtra(EXTRA_DATA, stringBuilder.toString());
				isWr = true;
			}
		} else {
			final byte[] data = characteristic.getValue();
			if (data != null && data.length > 0) {
				stringBuilder = new StringBuilder(data.length);
				for (byte byteChar : data)
					stringBuilder.append(String.format("%02X", byteChar));
				intent.putExtra(EXTRA_DATA, stringBuilder.toString());
				isWr = true;
			}
		}
		// Parser exceptions are caught and logged here so they do not propagate into the GATT
		// callback.
		if (isWr && stringBuilder != null) {
			try {
				driver().onRecvice(stringBuilder.toString());
			} catch (Exception e) {
				e.printStackTrace();
				LogManager.e("Broadcast", e.toString());
			}
		}
	}

	/**
	 * Clears only the static reference; the GATT handle is untouched, so close() is a separate
	 * step.
	 */
	public void onDestroy() {
		_me = null;
	}

	/**
	 * Initializes a reference to the local Bluetooth adapter.
	 * 
	 * @return Return true if the initialization is successful.
	 */
	public boolean initialize() {
		// For API level 18 and above, get a reference to BluetoothAdapter
		// through
		// BluetoothManager.
		mBluetoothManager = (BluetoothManager) _srv.getSystemService(Context.BLUETOOTH_SERVICE);
		// connect, disconnect and setCharacteristicNotification call this again, so the adapter is
		// fetched anew each time; they then test mBluetoothAdapter rather than this result.
		if (mBluetoothManager == null) {
			LogManager.e(TAG, "Unable to initialize BluetoothManager.");
			return false;
		}

		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			LogManager.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}

		return true;
	}

	public long _tmrefcache = 0;

	public synchronized void refreshDeviceCache() {
		long _tm = System.currentTimeMillis();
		// At most one refresh per 60 s: with _tmrefcache = 100000, a call at 130000 returns early
		// and one at 170000 proceeds. The stamp is set only when refresh is actually invoked, so
		// calls made without a handle keep trying.
		if (_tm - _tmrefcache < 60000 && _tmrefcache > 0)
			return;
		try {
			// refresh is a hidden BluetoothGatt method reached by reflection; any failure,
			// including its absence, is logged and swallowed.
			final Method refresh = BluetoothGatt.class.getMethod("refresh");
			if (refresh != null && mBluetoothGatt != null) {
				final boolean success = (Boolean) refresh.invoke(mBluetoothGatt);
				LogManager.i("blesrv", "refreshDeviceCache, is success:  " + success);
				_tmrefcache = _tm;
			}
		} catch (Exception e) {
			LogManager.i("blesrv", "exception occur while refreshing device: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * commtime stamps the latest connect attempt; conntime drives connect()'s throttle and is
	 * cleared by the connect and disconnect events.
	 */
	public long commtime = 0;
	public long conntime = 0;
	/**
	 * mHandler runs delayConnect's task on the looper of the thread that constructs this object.
	 */
	protected final Handler mHandler = new Handler(Looper.myLooper());
	/**
	 * Maps a written hex string to the resends left for it; both writeCharacteristic and
	 * onCharacteristicWrite access it under the instance monitor.
	 */
	public Map<String, Integer> retryList = new ArrayMap<>();

	protected final Handler mCheck = new Handler(Looper.myLooper());

	private void checkService() {
		tmchk2 = System.currentTimeMillis();
		hServiceWait.postDelayed(new Runnable() {
			@Override
			public void run() {
				long _tmNow = System.currentTimeMillis();
				// Second stage, 5 s after waitService: if still no write characteristic, re-scan
				// services and disconnect when the notify characteristic is also absent. About
				// 5000 ms pass, so the 1300 and 2000 ms gaps normally hold; they fail only if a
				// newer watchdog reset tmchk1 or tmchk2 in the meantime.
				if (!checkCharatis() && _tmNow - tmchk2 > 1300 && _tmNow - tmchk1 > 2000) {
					tmchk2 = System.currentTimeMillis();
					LogManager.i(TAG, "Connected checkReceiver 2. disconnect");
					try {
						if (mBluetoothGatt != null) {
							displayGattServices(mBluetoothGatt.getServices());
							if (mGattCharacteristicNoti == null)
								disconnect();
						}
					} catch (Exception e) {

					}
				}
			}
		}, 5000);
	}

	/**
	 * The link counts as ready once a write characteristic is bound; the watchdogs test the notify
	 * characteristic separately.
	 */
	public boolean checkCharatis() {
		return mGattCharacteristicWrite != null;
	}

	private void waitService() {
		tmchk1 = System.currentTimeMillis();
		hServiceWait.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mBluetoothGatt != null) {
					// First stage, 3 s after connect: if no write characteristic is bound, re-scan
					// the cached services; if the notify characteristic is still missing, request
					// discovery again and arm checkService. Finding the notify characteristic ends
					// the watchdog, while an exception still arms the second stage.
					if (!checkCharatis() && System.currentTimeMillis() - tmchk1 > 1300) {
						tmchk1 = System.currentTimeMillis();
						LogManager.i(TAG, "Connected checkReceiver 1.");
						try {
							displayGattServices(mBluetoothGatt.getServices());
							if (mGattCharacteristicNoti == null) {
								mBluetoothGatt.discoverServices();
							} else {
								return;
							}
						} catch (Exception e) {

						}
						checkService();
					}
				}

			}
		}, 3000);
	}

	public BluetoothLeOBD_Ble() {

	}

	public int connState() {
		return mConnectionState;
	}

	/** Hands this link's driver to BLESend once the link is up. */
	protected void onLinked() {
		BLESend.setBleObd(bleobd);
	}

	/** The driver that parses what this link receives. */
	protected IBleCmd driver() {
		return bleobd;
	}

	/**
	 * 定时器
	 */
	public void onTimer() {
		// Does no scheduling of its own; each call forwards once to the driver's checkThread.
		if (bleobd != null) {
			bleobd.checkThread();
		}
	}

	/**
	 * 是否连接
	 */
	public boolean isConnected() {
		// True as soon as a handle exists, which includes the connecting phase after connect() or
		// delayConnect(); connState() gives the GATT state itself.
		if (mBluetoothGatt != null) {
			return true;
		}
		return false;
	}

	/**
	 * A failed initialize is not reported; later calls find a null adapter and return early.
	 */
	public BluetoothLeOBD_Ble(Context ctx) {
		super();
		Log.i("abcBluetoothLeService", "onCreate");
		this._srv = ctx;
		mCrash = false;
		initialize();
		mRunFlag += 1;
		_me = this;
	}

	/**
	 * Connects to the GATT server hosted on the Bluetooth LE device.
	 * 
	 * @param address
	 *            The device address of the destination device.
	 * 
	 * @return Return true if the connection is initiated successfully. The
	 *         connection result is reported asynchronously through the
	 *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 *         callback.
	 */
	public synchronized boolean connect(final String address) {
		initialize();
		long _tm = System.currentTimeMillis();
		if (mBluetoothAdapter == null || address == null || address.isEmpty()) {
			LogManager.w(TAG, "connect not initialized or unspecified address.");
			return false;
		}
		if (mConnectionState == BluetoothProfile.STATE_CONNECTED) {
			return false;
		}
		if (mBluetoothGatt == null) {
			// Throttle: with conntime = 10000, a call at 11000 returns false and one at 11600
			// starts connectGatt. conntime starts at 0, so the first call passes.
			if (_tm > 0 && _tm - conntime < 1500) {
				return false;
			}
			conntime = _tm;
			// Set before the callback reports it; the handle stored below then sends further calls
			// to the else branch.
			mConnectionState = BluetoothProfile.STATE_CONNECTING;
			LogManager.i("action", "do connect to:" + address);
			_device = mBluetoothAdapter.getRemoteDevice(address);
			// autoConnect is false, so this is a direct attempt; storing the handle now makes
			// isConnected() true while connecting.
			mBluetoothGatt = _device.connectGatt(_srv, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
			commtime = _tm;
			mAddr = address;
			mTid = address;
			return true;
		} else {
			// A handle exists without a connection: once 4500 ms have passed since the last
			// attempt (conntime 10000, call at 15000), disconnect() drops it so the next call
			// reconnects. True here means only that the stale handle was dropped.
			if (_tm - conntime > 4500) {
				conntime = _tm;
				disconnect();
				return true;
			}
			LogManager.i("action", "skip connect" + address);
			return false;
		}

	}

	public void checkAutoConnect() {
		if (mBluetoothGatt == null) {
			String mac = UtilsVar.getBTMac(UtilsField.tid());
			// Schedules only when no handle exists, a MAC is stored for the current tid, and btpke
			// or btShake is set.
			if (!mac.isEmpty()&&(UtilsField.btpke()||UtilsField.btShake())) {
				delayConnect();
			}
		}
	}

	public void delayConnect() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				synchronized (BluetoothLeOBD_Ble.this) {
					// Rechecked under the lock because connect() may have run during the 500 ms
					// delay. This path skips connect()'s conntime throttle and leaves mAddr and
					// mTid unchanged.
					if (mBluetoothGatt != null) {
						return;
					}
					final String mac = UtilsVar.getBTMac(UtilsField.tid());
					if (!mac.isEmpty()) {
						LogManager.i("action", "do async connect" + mac);
						_device = mBluetoothAdapter.getRemoteDevice(mac);
						long _tm = System.currentTimeMillis();
						commtime = _tm;
						mConnectionState = BluetoothProfile.STATE_CONNECTING;
						mBluetoothGatt = _device.connectGatt(_srv, false, mGattCallback,
								BluetoothDevice.TRANSPORT_LE);
					}
				}
			}
		}, 500);
	}

	/**
	 * Disconnects an existing connection or cancel a pending connection. The
	 * disconnection result is reported asynchronously through the
	 * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 * callback.
	 */
	public synchronized void disconnect() {
		initialize();
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			LogManager.w("action", "disconnect not initialized");
			mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
			return;
		}
		// Only asks the stack to disconnect; the handle field is dropped at once, and
		// onConnectionStateChange closes the reporting handle later.
		mConnectionState = BluetoothProfile.STATE_DISCONNECTING;
		LogManager.i("action", "disconnect");
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
			mConnected = false;
		}
		mBluetoothGatt = null;
	}

	/**
	 * After using a given BLE device, the app must call this method to ensure
	 * resources are released properly.
	 */
	public synchronized void close() {
		commtime = System.currentTimeMillis() - 56000;
		// State is forced to DISCONNECTED even when no handle exists.
		mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
		if (mBluetoothGatt == null) {
			LogManager.i("action", "close");
			return;
		}
		LogManager.i("action", "close");
		mBluetoothGatt.close();
		mBluetoothGatt = null;
		mConnected = false;
	}

	/**
	 * Request a read on a given {@code BluetoothGattCharacteristic}. The read
	 * result is reported asynchronously through the
	 * {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
	 * callback.
	 * 
	 * @param characteristic
	 *            The characteristic to read from.
	 */
	public synchronized void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null || characteristic == null) {
			Log.w(TAG, "readCharacteristic not initialized" + mBluetoothAdapter + mBluetoothGatt + characteristic);
			return;
		}
		final boolean success = mBluetoothGatt.readCharacteristic(characteristic);
		// Once the read request is accepted, the value already cached is parsed at once;
		// onCharacteristicRead parses the fresh value again when the read completes.
		if (success) {
			broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
		}
	}

	public boolean writeCharacteristic(String data, int count) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null || _device == null
				|| mGattCharacteristicWrite == null) {
			Log.w(TAG, "writeCharacteristic not initialized" + mBluetoothAdapter + mBluetoothGatt);
			return false;
		}
		// Requires a bound write characteristic, but the target is still resolved from
		// UUID_SERVICE and UUID_WRITE.
		return writeCharacteristic(mGattCharacteristicWrite, data, count);
	}

	/**
	 * @param characteristic
	 * @param data
	 *            hex string to write
	 * @param count
	 *            number of resends after a failed write, 0 for none
	 * @return
	 */
	public synchronized boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, String data,
			int count) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null || _device == null) {
			Log.w(TAG, "writeCharacteristic not initialized" + mBluetoothAdapter + mBluetoothGatt + characteristic);
			return false;
		}
		// Drops any leftover resend budget for this exact string; it is stored again only if this
		// write is queued and count is positive.
		retryList.remove(data);
		try {
			switch (mConnectionState) {
			case BluetoothProfile.STATE_CONNECTED:
				if (UUID_SERVICE != null) {
					BluetoothGattService _ser = mBluetoothGatt.getService(UUID_SERVICE);
					if (_ser != null) {
						BluetoothGattCharacteristic _chart = _ser.getCharacteristic(UUID_WRITE);
						if (_chart != null) {
							// data must be hex text; it is turned back into bytes for the value.
							_chart.setValue(Hex.getBytes(Hex.decodeHex(data.toCharArray())));
							if (mBluetoothGatt.writeCharacteristic(_chart)) {
								if (count > 0) {
									retryList.put(data, count);
								}
								return true;
							} else {
								return false;
							}
						}
					}
				}
			// When connected but the service or characteristic is not found, control falls through
			// to these cases and the method returns false.
			case BluetoothProfile.STATE_CONNECTING:
			case BluetoothProfile.STATE_DISCONNECTED:
			case BluetoothProfile.STATE_DISCONNECTING:
				break;

			default:
				break;
			}
		} catch (RuntimeException e) {
			// Any RuntimeException, from the conversion or the stack call, also tears the link
			// down through disconnect().
			LogManager.i("write", e.getLocalizedMessage());
			disconnect();
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Enables or disables notification on a give characteristic.
	 * 
	 * @param characteristic
	 *            Characteristic to act on.
	 * @param enabled
	 *            If true, enable notification. False otherwise.
	 */
	public synchronized void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
			boolean enabled) {
		initialize();
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			LogManager.w(TAG, "setCharacteristicNotification not initialized");
			return;
		}

		// Enables notification delivery locally; _succ gates the descriptor writes below.
		boolean _succ = mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

		TreeNode node = BluetoothControl.bleCfg();
		if (node != null) {
			// Descriptors are written only when bleCfg "detail" equals "1". Otherwise notification
			// is enabled only locally in the stack. When enabling, only the client configuration
			// descriptor is written. When disabling, every descriptor gets the value.
			if (node.get("detail").equals("1")) {
				if (enabled) {
					if (_succ) {
						List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
						if (descriptors != null && descriptors.size() > 0) {
							for (BluetoothGattDescriptor descriptor : descriptors) {
								LogManager.e("BLE desc perm", String.format("%X", descriptor.getPermissions()));
								if (!CCCD_UUID.equals(descriptor.getUuid()))
									continue;
								descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
								mBluetoothGatt.writeDescriptor(descriptor);
							}
						}
					}
				} else {
					if (_succ) {
						List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
						if (descriptors != null && descriptors.size() > 0) {
							for (BluetoothGattDescriptor descriptor2 : descriptors) {
								descriptor2.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
								mBluetoothGatt.writeDescriptor(descriptor2);
							}
						}
					}
				}
			}
		}
	}

	public void displayGattServices(List<BluetoothGattService> gattServices) {
		if (gattServices == null)
			return;
		/** 获取到该蓝牙设备的所有的GATTService */
		for (BluetoothGattService gattService : gattServices) {
			gattService.getType();
			try {
				/** 获取所有的GATTCharacteristic */
				List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
				/** 遍历特征值GATTCharacteristic */
				for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
					// Every characteristic of every service is tested. One matching the read
					// pattern becomes both the read and the notify characteristic and is
					// subscribed at once.
					if (gattCharacteristic.getUuid().toString().toUpperCase().contains(MY_SERVICE_UUID_READ)) {// 判断这个
																												// characteristic
																												// 是否是我们要找到的特征值
						LogManager.e(TAG, "---->char uuid:" + gattCharacteristic.getUuid());
						LogManager.e(TAG, "---->ble bind :" + MY_SERVICE_UUID_READ);
						gattCharacteristic.getDescriptors();
						mGattCharacteristicRead = gattCharacteristic;
						mGattCharacteristicNoti = gattCharacteristic;
						setCharacteristicNotification(gattCharacteristic, true);//订阅特征值
					}

					if (gattCharacteristic.getUuid().toString().toUpperCase().contains(MY_SERVICE_UUID_WRITE)) {// 判断这个
																													// characteristic
																													// 是否是我们要找到的特征值
						LogManager.e(TAG, "---->char uuid:" + gattCharacteristic.getUuid());
						LogManager.e(TAG, "---->ble bind :" + MY_SERVICE_UUID_WRITE);
						gattCharacteristic.getDescriptors();
						mGattCharacteristicWrite = gattCharacteristic;
						// If several services carry a matching write characteristic, the last one
						// scanned wins.
						UUID_SERVICE = gattService.getUuid();
						UUID_WRITE = gattCharacteristic.getUuid();
					}
				}
			} catch (ConcurrentModificationException e) {
				// A concurrent change to one service's list skips only that service; the outer
				// loop continues.
				e.printStackTrace();
			}
		}
	}
}
