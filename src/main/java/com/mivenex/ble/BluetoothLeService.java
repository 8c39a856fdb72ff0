/*
 * Keeps one BLE GATT link for an Android Service: it opens, rechecks, reconnects and tears down
 * the connection, writes hex-encoded commands, polls RSSI and relays GATT events. Callbacks in
 * mGattCallback update mConnectionState and mBluetoothGatt under the instance lock. They forward
 * each event as an Intent by calling two receivers' onReceive directly: this instance's receiver
 * and BluetoothControl's. After a connect, timed probes on handlers (waitService, then
 * checkService) check whether BluetoothControl finds its characteristics; if it does not, they
 * force a disconnect and a delayed reconnect. The Service constructor must run before connect,
 * since it sets _srv, the receiver, the adapter and the static _me; checkReceiver rewrites the
 * action names, so it must run before any filter is built.
 */
package com.mivenex.ble;

import android.app.Service;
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
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.ArrayMap;
import android.util.Log;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.BtsUtils;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.NetStateChangeReceiver;
import com.mivenex.export.UtilsDialog;
import com.mivenex.export.UtilsVar;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.altbeacon.beacon.logging.LogManager;

/**
 * 处理蓝牙连接与断开流程。
 */

public class BluetoothLeService {
	private final static String TAG = "BluetoothLeService";
	/**
	 * Default action names only; checkReceiver replaces all seven with names built from
	 * Distribute.getDistribute(), so code must compare against these fields at run time rather
	 * than copy their initial literals.
	 */
	public static String ACTION_ShakeUtils_LOCK = "com.example.bluetooth.le.ACTION_ShakeUtils_LOCK";
	public static String ACTION_ShakeUtils_UNLOCK = "com.example.bluetooth.le.ACTION_ShakeUtils_UNLLOCK";
	public static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
	public static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
	public static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	public static String ACTION_DATA_AVAILABLE = "com.example.blue4ftooth.le.ACTION_DATA_AVAILABLE";
	public static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private String mBluetoothDeviceAddress;
	private BluetoothGatt mBluetoothGatt;

	/**
	 * Uses the same numbering as BluetoothProfile (0 to 3), which is why connState() can be
	 * compared directly with BluetoothProfile constants in checkConnect and checkDisconnect.
	 */
	private int mConnectionState = STATE_DISCONNECTED;
	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;
	private static final int STATE_DISCONNECTING = 3;
	/**
	 * Instance built most recently by the Service constructor; onLeScan only stamps _tlescan while
	 * it is set, and onDestroy clears it.
	 */
	public static BluetoothLeService _me;
	public int mRunFlag = 0;
	public BluetoothDevice _device;
	/**
	 * Counts read-characteristic packets that arrive while BLESend.isValid() is false; the fifth
	 * one disconnects, and each new connection resets it to zero.
	 */
	private long conn_exp = 0;
	/**
	 * Time of the last successful RSSI read; it and _cntssi are zeroed on every connect attempt,
	 * connect callback and disconnect callback.
	 */
	private long _tmrssi = 0;
	private long _tmsssi = 0;
	private long _cntssi = 0;
	private long _tmdis = 0;
	private long _tmcon = 0;
	public boolean mCrash = false;
	public Service _srv;
	private boolean mConnected = false;
	public String mAddr = "";
	public String mTid;
	public static long _tlescan;
	/**
	 * Carries only the delayed waitService and checkService probes; its callback ignores plain
	 * messages.
	 */
	Handler hServiceWait = new Handler(Looper.myLooper(), new Handler.Callback() {
		@Override
		public boolean handleMessage(Message arg0) {
			return false;
		}
	});

	/**
	 * Start stamps of the checkService and waitService probes; each probe acts only once 1300 ms
	 * have passed since its own stamp, so overlapping posts collapse into one action.
	 */
	long tmchk2 = 0l, tmchk1 = 0l;
	long _discount = 0l;
	/**
	 * Static, so it counts accepted disconnect callbacks across every instance.
	 */
	static int disconnectCount;
	/**
	 * Time auto-reconnect last fired after a disconnect; it is static and is shared by all
	 * instances.
	 */
	private static long _tautoconn;

	// Implements callback methods for GATT events that the app cares about. For
	// example,connection change and services discovered.
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			String intentAction;

			// Same lock as connect, disconnect, close and delayConnect's runnable, so gatt and
			// state changes from callbacks don't interleave with them.
			synchronized (BluetoothLeService.this) {
				long tm = System.currentTimeMillis();
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					BluetoothDevice device = gatt.getDevice();
					_tmrssi = 0;
					_cntssi = 0;
					intentAction = ACTION_GATT_CONNECTED;
					try {
						_device = device;
						mBluetoothGatt = gatt;
					} catch (Exception e) {
						gatt.close();
						disconnect();
						Log.e("lzhevt connected", "5 invalid gatt:" + mConnectionState);
						return;
					}

					// State is set to connected before broadcastUpdate, so connState() already
					// reports connected while the receivers handle the action.
					MyApplication.getInstance().onConnected();

					conn_exp = 0;
					mConnectionState = STATE_CONNECTED;
					broadcastUpdate(intentAction);
					LogManager.i(TAG, "Connected to GATT server.");
					// Attempts to discover services after successful connection.
					Log.i(TAG, "Attempting to start service discovery:" + mBluetoothGatt.discoverServices());

					waitService();
					MyApplication.getInstance().checkThread();
					// Zeroing conntime lifts connect's 4500 ms debounce, so a reconnect after this
					// link drops isn't blocked by an old stamp.
					commtime = 0;
					conntime = 0;
					_tmcon = tm;
					_discount = 0;
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					// A disconnect for a gatt other than the current one comes from a stale link:
					// it is closed and otherwise ignored, so the live connection, the counters and
					// the receivers are untouched.
					if (mBluetoothGatt != null && mBluetoothGatt != gatt) {
						gatt.close();
						return;
					}
					disconnectCount++;
					intentAction = ACTION_GATT_DISCONNECTED;
					mBluetoothGatt = null;
					gatt.close();
					_tmrssi = 0;
					_cntssi = 0;
					MyApplication.getInstance().onDisconnect();
					LogManager.i(TAG, "Disconnected from GATT server.");
					commtime = tm;
					conntime = 0;
					mConnectionState = STATE_DISCONNECTED;
					broadcastUpdate(intentAction);
					// Auto-reconnect fires at most once per 10 s. If it fired at t=0, a disconnect
					// at t=4000 only logs; one at t=12000 calls checkAutoConnect and restarts the
					// window.
					if (_tautoconn > 0 && tm - _tautoconn < 10000) {
						LogManager.w(TAG, "disconn wait for delay.");
					} else {
						_tautoconn = tm;
						BluetoothControl.checkAutoConnect();
					}
					_tmdis = tm;
				} else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
					mConnectionState = STATE_DISCONNECTING;
				} else if (newState == BluetoothProfile.STATE_CONNECTING) {
					mConnectionState = STATE_CONNECTING;
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// A failed discovery is only logged; the waitService and checkService probes are what
			// retry it.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
			} else {
				Log.w(TAG, "onServicesDiscovered received: " + status);
			}
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			long tm = System.currentTimeMillis();
			// A success records the time and hands the value to the iBeacon helper; failed
			// requests are counted separately in onReadRemoteRssi().
			if (status == BluetoothGatt.GATT_SUCCESS) {
				_tmrssi = System.currentTimeMillis();
				_cntssi = 0;
				UtilsApp.gsIbeacon().addRssi(rssi);
			} else {
				LogManager.e("BLE RSSI ", "onReadRemoteRssi" + status);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
				LogManager.e("BLE Send ", "onCharacteristicRead" + status);
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// The written value is hex-encoded with two uppercase digits per byte, so bytes 0x0A,
			// 0xFF become "0AFF", and is looked up in retryList under that string.
			byte[] data = characteristic.getValue();
			String str = "";
			if (data != null && data.length > 0) {
				final StringBuilder stringBuilder = new StringBuilder(data.length);
				for (byte byteChar : data) {
					stringBuilder.append(String.format("%02X", byteChar));
				}
				str = stringBuilder.toString();
			}
			if (status == BluetoothGatt.GATT_SUCCESS) {
				return;
			} else {
				// A stored budget n resends with n-1, and the retry is stored again only if that
				// is above zero. A budget of 2 gives at most two resends: 2 then 1 then 0, after
				// which the failure is only logged.
				int count = 0;
				if (retryList.containsKey(str)) {
					count = retryList.get(str);
				}
				if (count > 0) {
					writeCharacteristic(characteristic, str, count - 1);
					LogManager.e("BLE notify", "resend failed " + status + str);
				} else {
					LogManager.e("BLE notify", "Send failed" + status + str);
				}

			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// A notification arriving more than 3 s after the last send, with the shake option on,
			// lets BluetoothControl run its shake check.
			if (System.currentTimeMillis() - tmsend > 3000
					&& UtilsField.btShake()) {
				BluetoothControl.checkShake();
			}

			// Any notification shows the link is up, so if BluetoothControl doesn't see it as
			// connected, the connected state and broadcast are restored here.
			if (!BluetoothControl.isConnected()) {
				MyApplication.getInstance().onConnected();
				mConnectionState = STATE_CONNECTED;
				broadcastUpdate(ACTION_GATT_CONNECTED);
			}

			broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				return;
			}
			Log.e("lzhBLE Send ", "onDescriptorWrite failed:" + status);
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				return;
			}
			Log.e("lzhBLE Send ", "onDescriptorRead failed:" + status);
		}

		@Override
		public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
			Log.e("lzhBluetoothActivity", "onPhyUpdate");
		}

		@Override
		public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
			Log.e("lzhBluetoothActivity", "onPhyRead");
		}
	};

	/**
	 * Second-stage probe, posted 2600 ms after waitService's run. If the characteristics are still
	 * missing, it rescans the cached services once more; if that fails too, it forces a disconnect
	 * and schedules delayConnect.
	 */
	private void checkService() {
		tmchk2 = System.currentTimeMillis();
		hServiceWait.postDelayed(new Runnable() {
			@Override
			public void run() {
				long tm = System.currentTimeMillis();
				// Both stamps must be old enough: tmchk1 was reset in waitService's run just
				// before this was posted, so at run time tm - tmchk1 is about 2600 ms, which
				// passes the 2500 ms test.
				if (!BluetoothControl.checkCharatis() && tm - tmchk2 > 1300 && tm - tmchk1 > 2500) {
					tmchk2 = System.currentTimeMillis();
					LogManager.i(TAG, "Connected checkReceiver 2. disconnect");
					try {
						if (mBluetoothGatt != null) {
							List<BluetoothGattService> services = mBluetoothGatt.getServices();
							BluetoothControl.displayGattServices(services);

							if (!BluetoothControl.checkCharatis()) {
								disconnectForce();
								delayConnect();
							}
						}
					} catch (Exception e) {
					}
				}
			}
		}, 2600);
	}

	/**
	 * First-stage probe, run 1600 ms after connect. It feeds the current service list to
	 * displayGattServices; if BluetoothControl then finds its characteristics it stops, otherwise
	 * it restarts discovery and hands over to checkService.
	 */
	private void waitService() {
		tmchk1 = System.currentTimeMillis();
		hServiceWait.postDelayed(new Runnable() {
			@Override
			public void run() {
				long tm = System.currentTimeMillis();
				if (!BluetoothControl.checkCharatis() && tm - tmchk1 > 1300) {
					tmchk1 = System.currentTimeMillis();
					LogManager.i(TAG, "Connected checkReceiver 1.");
					try {
						if (mBluetoothGatt != null) {
							List<BluetoothGattService> services = mBluetoothGatt.getServices();
							BluetoothControl.displayGattServices(services);
							if (BluetoothControl.checkCharatis()) {
								return;
							}
							mBluetoothGatt.discoverServices();
						}
					} catch (Exception e) {
					}
					checkService();
				}
			}
		}, 1600);
	}

	/**
	 * Delivers the intent by calling onReceive directly with _srv as context, not through the
	 * system. Each receiver call has its own try, so an exception in the first doesn't stop the
	 * second.
	 */
	private void broadcastUpdate(String action) {
		final Intent intent = new Intent(action);
		try {
			if (mGattUpdateReceiver != null)
				mGattUpdateReceiver.onReceive(_srv, intent);
		} catch (Exception e) {
			e.printStackTrace();
			LogManager.e("Broadcast", e.toString());
		}
		try {
			if (BluetoothControl.mGattUpdateReceiver != null)
				BluetoothControl.mGattUpdateReceiver.onReceive(_srv, intent);
		} catch (Exception e) {
			LogManager.e("Broadcast", e.toString());
		}
	}

	/**
	 * Delivers the value as EXTRA_DATA in uppercase hex only when it is non-empty; a null or empty
	 * value delivers nothing. UUIDs are matched by substring of their lowercase string form.
	 */
	private void broadcastUpdate(String action, BluetoothGattCharacteristic characteristic) {
		final Intent intent = new Intent(action);
		long tm = System.currentTimeMillis();
		boolean sent = false;
		if (characteristic.getUuid().toString().indexOf(BluetoothControl.MY_SERVICE_UUID_WRITE) >= 0) {
			byte[] data = characteristic.getValue();
			if (data != null && data.length > 0) {
				final StringBuilder stringBuilder = new StringBuilder(data.length);
				for (byte byteChar : data)
					stringBuilder.append(String.format("%02X", byteChar));

				intent.putExtra(EXTRA_DATA, stringBuilder.toString());
				sent = true;
			}
		}
		if (characteristic.getUuid().toString().indexOf(BluetoothControl.MY_SERVICE_UUID_READ) >= 0) {
			byte[] data = characteristic.getValue();
			if (data != null && data.length > 0) {
				final StringBuilder stringBuilder = new StringBuilder(data.length);
				for (byte byteChar : data)
					stringBuilder.append(String.format("%02X", byteChar));

				LogManager.i("bt recv", mConnectionState + ":" + stringBuilder.toString());
				intent.putExtra(EXTRA_DATA, stringBuilder.toString());
				sent = true;
				// Counts toward conn_exp only while BLESend reports invalid; the fifth such packet
				// since connect drops the link.
				if (!BLESend.isValid()) {
					conn_exp++;
					if (conn_exp > 4) {
						disconnect();
					}
				}
			}
		} else {
			byte[] data = characteristic.getValue();
			if (data != null && data.length > 0) {
				final StringBuilder stringBuilder = new StringBuilder(data.length);
				for (byte byteChar : data)
					stringBuilder.append(String.format("%02X", byteChar));

				LogManager.i("bt recv", mConnectionState + ":" + stringBuilder.toString());
				intent.putExtra(EXTRA_DATA, stringBuilder.toString());
				sent = true;
			}
		}
		if (sent) {
			try {
				if (mGattUpdateReceiver != null) {
					mGattUpdateReceiver.onReceive(_srv, intent);
				}
			} catch (Exception e) {
				e.printStackTrace();
				LogManager.e("Broadcast", e.toString());
			}
			try {
				if (BluetoothControl.mGattUpdateReceiver != null) {
					BluetoothControl.mGattUpdateReceiver.onReceive(_srv, intent);
				}
			} catch (Exception e) {
				e.printStackTrace();
				LogManager.e("Broadcast", e.toString());
			}
		}
	}

	/**
	 * Rebuilds all seven action and extra names from Distribute.getDistribute(), giving each
	 * distribution its own strings; filters built earlier keep the old names.
	 */
	public static void checkReceiver() {
		ACTION_ShakeUtils_LOCK = "com.mivenex." + Distribute.getDistribute() + ".ble.ACTION_SHAKE_LOCK";
		ACTION_ShakeUtils_UNLOCK = "com.mivenex." + Distribute.getDistribute() + ".ble.ACTION_SHAKE_UNLOCK";
		ACTION_GATT_CONNECTED = "com.mivenex." + Distribute.getDistribute() + ".ble.ACTION_GATT_CONNECTED";
		ACTION_GATT_DISCONNECTED = "com.mivenex." + Distribute.getDistribute() + ".ble.ACTION_GATT_DISCONNECTED";
		ACTION_GATT_SERVICES_DISCOVERED = "com.mivenex." + Distribute.getDistribute() + ".ble.ACTION_GATT_SERVICES_DISCOVERED";
		ACTION_DATA_AVAILABLE = "com.mivenex." + Distribute.getDistribute() + ".ble.ACTION_DATA_AVAILABLE";
		EXTRA_DATA = "com.mivenex." + Distribute.getDistribute() + ".ble.EXTRA_DATA";
	}

	/**
	 * Only stamps _tlescan; _srv stays unset, so initialize and the connect methods need the
	 * Service constructor instead.
	 */
	public BluetoothLeService() {
		_tlescan = System.currentTimeMillis();
	}

	/**
	 * On connect or disconnect it updates mConnected, informs BLESend and calls
	 * UtilsField.sendUpdate(0, null); disconnect also calls BLESend.setDisConnect. Service and
	 * data actions are accepted but change nothing here.
	 */
	public class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (ACTION_GATT_CONNECTED.equals(action)) {
				// 已连上
				mConnected = true;
				BLESend.setConnect(mConnected);
				UtilsField.sendUpdate(0, null);
			} else if (ACTION_GATT_DISCONNECTED.equals(action)) {
				//停止更新
				mConnected = false;
				BLESend.setConnect(mConnected);
				BLESend.setDisConnect();
				UtilsField.sendUpdate(0, null);
			} else if (ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
				// 如果找到服务，不需要干嘛
			} else if (ACTION_DATA_AVAILABLE.equals(action)) {
				// 新数据
			}
		}
	}

	/**
	 * Order matters: checkReceiver runs before the filter is built so that it carries the rebuilt
	 * names, and initialize runs before the instance is published and auto-connect starts.
	 * Registration errors are swallowed, but broadcastUpdate still reaches the receiver by direct
	 * calls.
	 */
	public BluetoothLeService(Service srv) {
		Log.i("lzhBluetoothLeService", "onCreate");
		_srv = srv;
		if (null == mGattUpdateReceiver) {
			checkReceiver();
			mGattUpdateReceiver = new MyBroadcastReceiver();
			try {
				_srv.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
			} catch (Exception e) {
			}
		}
		mCrash = false;
		initialize();
		mRunFlag++;

		// Published only after initialize has run, so the controller's reference and _me point at
		// an instance whose adapter lookup is done.
		_me = this;
		UtilsApp.gsBtCtrl().mBluetoothLeService = this;
		BluetoothControl.checkAutoConnect();
	}

	public int connState() {
		return mConnectionState;
	}

	public void setCrash(boolean b) {
		mCrash = b;
	}

	public BroadcastReceiver mGattUpdateReceiver;

	/**
	 * Unregistering and nulling the receiver also stops broadcastUpdate's direct calls to it. Both
	 * global references are cleared, but an open gatt is left as it is.
	 */
	public void onDestroy() {
		if (mGattUpdateReceiver != null) {
			_srv.unregisterReceiver(mGattUpdateReceiver);
			mGattUpdateReceiver = null;
		}

		_me = null;
		UtilsApp.gsBtCtrl().mBluetoothLeService = null;
	}

	/**
	 * Reads the action fields as they are now, so it must follow checkReceiver to match the
	 * rebuilt names.
	 */
	static public IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_GATT_CONNECTED);
		intentFilter.addAction(ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(ACTION_DATA_AVAILABLE);
		return intentFilter;
	}

	/**
	 * Looks the manager and adapter up again on each call; connect, disconnect and the other entry
	 * points call it first. If the manager is missing, mBluetoothAdapter keeps its old value.
	 */
	public boolean initialize() {
		// Get a reference to BluetoothAdapter through BluetoothManager.
		mBluetoothManager = (BluetoothManager) _srv.getSystemService(Context.BLUETOOTH_SERVICE);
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

	/**
	 * Clears the device cache.
	 */
	public synchronized void refreshDeviceCache() {
		// Throttled to once a minute: after a success at t, calls before t+60000 return at once.
		// refresh is reached by reflection, and only a call that returns sets _tmrefcache, so an
		// exception allows an immediate retry.
		long tm = System.currentTimeMillis();
		if ((tm - _tmrefcache) < 60000 && _tmrefcache > 0)
			return;

		try {
			Method localMethod = BluetoothGatt.class.getMethod("refresh");
			if (localMethod != null) {
				BluetoothGatt localBluetoothGatt = mBluetoothGatt;
				if (null != localBluetoothGatt) {
					boolean bool = ((Boolean) localMethod.invoke(localBluetoothGatt)).booleanValue();
					LogManager.i("blesrv", "refreshDeviceCache, is success:  " + bool);
					_tmrefcache = tm;
				}
			}
		} catch (Exception localException) {
			LogManager.i("blesrv", "exception occur while refreshing device: " + localException.getMessage());
			localException.printStackTrace();
		}
	}

	/**
	 * mHandler carries delayed reconnects and mCheck the connection checks, both on the
	 * constructing thread's looper.
	 */
	protected final Handler mHandler = new Handler(Looper.myLooper());
	protected final Handler mCheck = new Handler(Looper.myLooper());
	public long _tmrefcache = 0l;
	/**
	 * commtime marks the last connect attempt or forced check and is copied into tmsend on
	 * disconnect; conntime marks the last fresh connect and drives connect's 4500 ms debounce.
	 */
	public long commtime = 0, conntime = 0;
	/**
	 * connect refuses while the clock is before this stamp; zero disables the wait.
	 */
	public long _tcondelay = 0l;

	/**
	 * After 500 ms, and only if no gatt exists by then, connects over LE to the MAC that UtilsVar
	 * stores for UtilsField.tid(). Unlike connect, it skips the expiry, permission and debounce
	 * checks and leaves mAddr alone.
	 */
	public synchronized void delayConnect() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				synchronized (BluetoothLeService.this) {
					if (mBluetoothGatt != null) {
						return;
					}

					String addr = UtilsVar.getBTMac(UtilsField.tid());
					if (!addr.isEmpty()) {
						LogManager.i("action", "do async connect" + addr);
						_device = mBluetoothAdapter.getRemoteDevice(addr);
						long tm = System.currentTimeMillis();
						commtime = tm;
						mConnectionState = STATE_CONNECTING;
						mBluetoothGatt = _device.connectGatt(_srv, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
					}
				}
			}
		}, 500);
	}

	/**
	 * If the link is anything but connected 3900 ms later, it forces a disconnect and a delayed
	 * reconnect.
	 */
	public void checkConnect() {
		mCheck.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (connState() != BluetoothProfile.STATE_CONNECTED) {
					commtime = System.currentTimeMillis();
					LogManager.i("action", "check ducname connect");
					disconnectForce();
					delayConnect();
				}
			}
		}, 3900);
	}

	/**
	 * Only the disconnecting state (3) still present 3900 ms later counts as stuck and triggers
	 * the forced reconnect.
	 */
	public void checkDisconnect() {
		mCheck.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (connState() != BluetoothProfile.STATE_DISCONNECTED
						&& connState() != BluetoothProfile.STATE_CONNECTED
						&& connState() != BluetoothProfile.STATE_CONNECTING) {
					commtime = System.currentTimeMillis();
					LogManager.i("action", "check disconnect disconnect");
					disconnectForce();
					delayConnect();
				}
			}
		}, 3900);
	}

	public synchronized boolean connect(BluetoothDevice device) {
		return connect(device.getAddress());
	}

	public long st_blescan = 0l;

	public void setBleFind(long tm) {
		st_blescan = tm;
	}

	/**
	 * Retries connect(mAddr) only while connecting, with Bluetooth on, a scan hit within 30 s and
	 * no fresh connect in the last 3 s. With st_blescan=0 and conntime=1000, a call at t=2500
	 * returns, t=5000 proceeds and t=31000 returns.
	 */
	public void checkconnect() {
		if (!NetStateChangeReceiver.bleOff()
				&& mConnectionState == STATE_CONNECTING) {
			long tm = System.currentTimeMillis();
			if (tm - st_blescan > 30000) {
				return;
			}
			if (conntime > 0l && (tm - conntime < 3000)) {
				return;
			}
			if (!mAddr.isEmpty()) {
				LogManager.i("action", "auto check connect");
				connect(mAddr);
			}
		}
	}

	public long _isautoconn = 0l;

	/**
	 * Returns true when a connect was started or a disconnect-and-retry was scheduled. It refuses
	 * when there is no current device, an expiry has passed, Bluetooth isn't usable, a delay is
	 * pending, the address is empty, or the link is already connected.
	 */
	public synchronized boolean connect(String address) {
		initialize();
		_tmrssi = 0;
		_cntssi = 0;
		long t = System.currentTimeMillis();
		TreeNode dev = UtilsField.curdev();
		if (dev == null) {
			return false;
		}
		// Expiry fields are compared in seconds, so the clock is divided by 1000 here while t
		// stays in milliseconds; expire_date only counts under the mod_1D role setting, while
		// auth_end always counts.
		long tm = System.currentTimeMillis() / 1000;
		long expire = dev.getLong("expire_date");
		if (expire > 0 && tm > expire && DataHelper.getcfg("role.devrole.mod_1D").equals("1")) {
			return false;
		}
		expire = dev.getLong("auth_end");
		if (expire > 0 && tm > expire) {
			return false;
		}
		if (BluetoothControl.isBLEOK(MyApplication.getInstance()) < 0) {
			return false;
		}

		if (_tcondelay > 0 && t - _tcondelay < 0) {
			LogManager.w(TAG, "wait for delay.");
			return false;
		}

		if (mBluetoothAdapter == null || address == null || address.isEmpty()) {
			LogManager.w(TAG, "connect not initialized or unspecified address.");
			return false;
		}

		if (mConnectionState == STATE_CONNECTED) {
			LogManager.i("action", "skip connect" + address);
			return false;
		}

		// Fresh attempts less than 4500 ms apart are skipped. With conntime=10000, t=13000 returns
		// false and t=15000 proceeds.
		if (mBluetoothGatt == null) {
			if (conntime > 0l && (t - conntime < 4500)) {
				LogManager.i("action", "skip connect" + address);
				return false;
			}
			conntime = t;
			mConnectionState = STATE_CONNECTING;
			// Exceptions from connectGatt are only printed; the address is still recorded and true
			// returned with the state left at connecting, which checkconnect and the timed checks
			// act on.
			try {
				LogManager.i("action", "do connect to:" + address);
				_device = mBluetoothAdapter.getRemoteDevice(address);
				if (null == _device) {
					return false;
				}
				mBluetoothGatt = _device.connectGatt(_srv, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			commtime = t;
			mAddr = address;
			mTid = UtilsField.btname();
			return true;
		}

		// A gatt exists but isn't connected. After 4500 ms since the last attempt it is dropped
		// and delayConnect retries 500 ms later; sooner calls return false.
		if ((t - conntime) >= 4500) {
			conntime = t;
			disconnect();
			LogManager.i("ble", "do wait disconnect:" + address);
			delayConnect();
			return true;
		}

		return false;
	}

	/**
	 * Clears mBluetoothGatt before gatt.disconnect(), so the later STATE_DISCONNECTED callback
	 * finds it null, not a different gatt. The callback then closes the gatt, broadcasts and may
	 * auto-reconnect.
	 */
	public synchronized void disconnect() {
		initialize();

		try {
			BluetoothControl.setDisconnect();
			// tmsend feeds the 3 s shake check in onCharacteristicChanged; here it is set back to
			// the last connect stamp.
			tmsend = commtime;
			if (mBluetoothAdapter == null || mBluetoothGatt == null) {
				LogManager.w("action", "disconnect not initialized");
				mConnectionState = STATE_DISCONNECTED;
				return;
			}
			mConnectionState = STATE_DISCONNECTING;

			LogManager.i("action", "disconnect");
			if (null != mBluetoothGatt) {
				BluetoothGatt gatt = mBluetoothGatt;
				mBluetoothGatt = null;
				mConnected = false;

				gatt.disconnect();
			}
		} catch (Exception e) {
		} finally {
			// Runs on every path, including the early return, so both fields always end cleared.
			mConnected = false;
			mBluetoothGatt = null;
		}
	}

	/**
	 * Unlike disconnect, it closes the gatt at once and broadcasts the disconnect itself, because
	 * a closed gatt delivers no further callbacks. The broadcast is sent even when no gatt
	 * existed.
	 */
	public synchronized void disconnectForce() {
		initialize();

		BluetoothControl.setDisconnect();
		tmsend = commtime;
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			LogManager.w("action", "force disconnect not initialized");
			mConnectionState = STATE_DISCONNECTED;
			broadcastUpdate(ACTION_GATT_DISCONNECTED);
			return;
		}
		mConnectionState = STATE_DISCONNECTING;

		LogManager.i("action", "force disconnect");
		if (null != mBluetoothGatt) {
			mBluetoothGatt.disconnect();
			mBluetoothGatt.close();
			mBluetoothGatt = null;
			mConnected = false;
			broadcastUpdate(ACTION_GATT_DISCONNECTED);
		}
		mConnectionState = STATE_DISCONNECTED;
	}

	/*
	 * After using a given BLE device, the app must call this method to ensure
	 * resources are released properly.
	 */
	public synchronized void close() {
		BluetoothControl.setDisconnect();
		tmsend = commtime;
		mConnectionState = STATE_DISCONNECTED;
		if (mBluetoothGatt == null) {
			LogManager.i("action", "close");
			return;
		}
		LogManager.i("action", "close");
		mBluetoothGatt.close();
		mBluetoothGatt = null;
		mConnected = false;
	}

	/*
	 * Request a read on a given {@code BluetoothGattCharacteristic}.
	 */
	public synchronized void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null || characteristic == null) {
			Log.w(TAG, "readCharacteristic not initialized" + mBluetoothAdapter + mBluetoothGatt + characteristic);
			return;
		}
		if (mBluetoothGatt.readCharacteristic(characteristic)) {
			broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
		}
	}

	/**
	 * Time of the last successful write; onCharacteristicChanged uses it for the 3 s shake check.
	 */
	private long tmsend = 0l;
	/**
	 * Maps a hex payload to its remaining resend budget; successful writes with count above zero
	 * fill it and failed write callbacks consume it.
	 */
	public Map<String, Integer> retryList = new ArrayMap<>();
	/**
	 * Counts hex writes in a row that were not queued; retry_time stamps the first failure, and a
	 * queued write resets the count.
	 */
	public int retry_count = 0;
	protected long retry_time = 0l;

	/**
	 * Needs the connected state, the service at UUID_SERVICE and its UUID_WRITE characteristic;
	 * otherwise it returns false. Any old budget for this hex is dropped first and stored again
	 * only when the write is queued and count is above zero. A RuntimeException in the block
	 * disconnects.
	 */
	public synchronized boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, String hex, int count) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null || _device == null) {
			Log.w(TAG, "writeCharacteristic not initialized" + mBluetoothAdapter + mBluetoothGatt + characteristic);
			return false;
		}

		retryList.remove(hex);

		try {
			if (mConnectionState == STATE_CONNECTED) {
				if (BluetoothControl.UUID_SERVICE != null) {
					BluetoothGattService service = mBluetoothGatt.getService(BluetoothControl.UUID_SERVICE);
					if (service != null) {
						BluetoothGattCharacteristic ch = service.getCharacteristic(BluetoothControl.UUID_WRITE);
						if (ch != null) {
							byte[] bytes = Hex.getBytes(Hex.decodeHex(hex.toCharArray()));
							byte[] vbytes = Hex.getBytes(bytes);
							ch.setValue(vbytes);
							boolean res = mBluetoothGatt.writeCharacteristic(characteristic);
							if (!res) {
								if (retry_count == 0) {
									retry_time = System.currentTimeMillis();
								}
								retry_count++;
								return false;
							} else {
								tmsend = System.currentTimeMillis();
								if (count > 0) {
									retryList.put(hex, count);
								}
								retry_count = 0;
								return true;
							}
						}
					}
				}
			}
		} catch (RuntimeException e) {
			LogManager.i("write", e.getLocalizedMessage());
			disconnect();
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Same path for raw bytes, with no retry budget and no failure counting.
	 */
	public synchronized boolean writeCharacteristic(BluetoothGattCharacteristic characteristic,
			byte[] vbytes) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null || _device == null) {
			Log.w(TAG, "writeCharacteristic not initialized" + mBluetoothAdapter + mBluetoothGatt + characteristic);
			return false;
		}

		retryList.remove(vbytes);

		try {
			if (mConnectionState == STATE_CONNECTED) {
				if (BluetoothControl.UUID_SERVICE != null) {
					BluetoothGattService service = mBluetoothGatt.getService(BluetoothControl.UUID_SERVICE);
					if (service != null) {
						BluetoothGattCharacteristic ch = service.getCharacteristic(BluetoothControl.UUID_WRITE);
						if (ch != null) {
							ch.setValue(vbytes);
							boolean res = mBluetoothGatt.writeCharacteristic(characteristic);
							if (!res) {
								return false;
							} else {
								tmsend = System.currentTimeMillis();
								return true;
							}
						}
					}
				}
			}
		} catch (RuntimeException e) {
			LogManager.i("write", e.getLocalizedMessage());
			disconnect();
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Like the hex writeCharacteristic but sets the value on UUID_CTRL, also requires UUID_WRITE
	 * to be set, and leaves retry_count unchanged.
	 */
	public synchronized boolean writeCtrl(BluetoothGattCharacteristic characteristic, String hex, int count) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null || _device == null) {
			Log.w(TAG, "writeCharacteristic not initialized" + mBluetoothAdapter + mBluetoothGatt + characteristic);
			return false;
		}

		retryList.remove(hex);
		try {
			if (mConnectionState == STATE_CONNECTED) {
				if (BluetoothControl.UUID_SERVICE != null && BluetoothControl.UUID_WRITE != null) {
					BluetoothGattService service = mBluetoothGatt.getService(BluetoothControl.UUID_SERVICE);
					if (service != null) {
						BluetoothGattCharacteristic ch = service.getCharacteristic(BluetoothControl.UUID_CTRL);
						if (ch != null) {
							byte[] bytes = Hex.getBytes(Hex.decodeHex(hex.toCharArray()));
							byte[] vbytes = Hex.getBytes(bytes);
							ch.setValue(vbytes);
							boolean res = mBluetoothGatt.writeCharacteristic(characteristic);
							if (!res) {
								return false;
							} else {
								tmsend = System.currentTimeMillis();
								if (count > 0) {
									retryList.put(hex, count);
								}
								return true;
							}
						}
					}
				}
			}
		} catch (RuntimeException e) {
			LogManager.i("write", e.getLocalizedMessage());
			disconnect();
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Only requests the MTU; the result would come through onMtuChanged, which mGattCallback
	 * doesn't override.
	 */
	public void setMtu(int len) {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.requestMtu(len);
		}
	}

	int count1 = 0;
	/**
	 * Start of the current 15 s RSSI failure window, time of the last failed request, and the
	 * failures counted in that window.
	 */
	private long tmsfbg = 0l, tmsflst = 0l;
	private int tmsfcnt = 0;

	/**
	 * A failed request counts only within 3500 ms of the previous failure inside a 15 s window,
	 * and more than ten counted failures disconnect. With failures every second from t=0, the
	 * first isn't counted, and at t=11000 the count reaches 11 and the link drops.
	 */
	public void onReadRemoteRssi() {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			return;
		}
		if (connState() != BluetoothProfile.STATE_CONNECTED) {
			return;
		}

		++count1;
		try {
			long tm = System.currentTimeMillis();
			if (mBluetoothGatt != null) {
				if (!mBluetoothGatt.readRemoteRssi()) {
					if (tmsfbg == 0 || (tm - tmsfbg) > 15000) {
						tmsfbg = tm;
						tmsfcnt = 0;
					}
					if ((tm - tmsfbg) < 15000 && (tm - tmsflst) < 3500) {
						++tmsfcnt;
					}
					tmsflst = tm;
					if (tmsfcnt > 10) {
						LogManager.e("action", "bt rssi failed reconnect");
						disconnect();
					} else {
						LogManager.e("action", "bt rssi failed");
					}
				} else {
					// A queued request ends the run of failures, so the next failure starts
					// uncounted.
					tmsflst = 0l;
					tmsfcnt = 0;
				}
			}
		} catch (NullPointerException e) {
			LogManager.e("action", "bt rssi failed reconnect");
			disconnect();
		}
	}

	/**
	 * Always sets local notification routing first. Descriptors are written only when
	 * BluetoothControl.bleCfg() has detail "1"; disabling then writes DISABLE_NOTIFICATION_VALUE
	 * to every descriptor of the characteristic.
	 */
	public synchronized void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		initialize();

		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			LogManager.w(TAG, "setCharacteristicNotification not initialized");
			return;
		}
		boolean res = mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		TreeNode cfg = BluetoothControl.bleCfg();
		if (cfg == null || !cfg.get("detail").equals("1")) {
			return;
		}
		if (enabled) {
			if (res) {
				List<BluetoothGattDescriptor> dlist = characteristic.getDescriptors();
				if (dlist != null && dlist.size() > 0) {
					// Only the client configuration descriptor gets the enable value, since a
					// second write is rejected while one is pending.
					for (BluetoothGattDescriptor d : dlist) {
						LogManager.e("BLE desc perm", String.format("%X", d.getPermissions()));
						if (!UUID.fromString("00002902-0000-1000-8000-00805f9b34fb").equals(d.getUuid())) {
							continue;
						}
						d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						mBluetoothGatt.writeDescriptor(d);
					}
				}
			}
		} else {
			if (res) {
				List<BluetoothGattDescriptor> dlist = characteristic.getDescriptors();
				if (dlist != null && dlist.size() > 0) {
					for (BluetoothGattDescriptor d : dlist) {
						d.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
						mBluetoothGatt.writeDescriptor(d);
					}
				}
			}
		}
	}

	/**
	 * Returns null, not an empty list, when no gatt is open, so callers must check.
	 */
	public List<BluetoothGattService> getSupportedGattServices() {
		if (mBluetoothGatt == null) {
			return null;
		}
		return mBluetoothGatt.getServices();
	}

	/**
	 * Static so scan code can stamp _tlescan without a reference; it does nothing while no
	 * instance exists.
	 */
	public static void onLeScan() {
		if (_me != null) {
			_tlescan = System.currentTimeMillis();
		}
	}

	/**
	 * Only for an unbonded device: on the UI thread it hands UtilsDialog.doshowConfirm a
	 * main-looper Handler, and any message that Handler receives starts bonding with _device.
	 */
	public void createBond() {
		if (_device != null && (_device.getBondState() == BluetoothDevice.BOND_NONE)) {
			MainActivity.runUiThread(new Runnable() {
				@Override
				public void run() {
					UtilsDialog.doshowConfirm(null, "提示", "还没有配对手机,暂时无法使用自动开关锁功能,是否现在配对?", "确定", "取消", new Handler(Looper.getMainLooper()) {
						@Override
						public void handleMessage(Message msg) {
							_device.createBond();
						}
					}, null);
				}
			});
		}
	}

	/**
	 * Removes the bond through BtsUtils.removeBondHid for each bonded device whose address equals
	 * mac ignoring case; it uses mBluetoothAdapter, so initialize must have found an adapter.
	 */
	private void unbindDevices(String mac) {
		//根据tpmac获取配对的设备列表
		Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
		for (BluetoothDevice device : bondedDevices) {
			if (device.getAddress().equalsIgnoreCase(mac)) {
				BtsUtils.removeBondHid(device);
			}
		}
	}

	/**
	 * Matches by name substring, address substring or address with colons removed. Key
	 * "AABBCCDDEEFF" matches "AA:BB:CC:DD:EE:FF"; unnamed devices are skipped even when their
	 * address matches. Uses the default adapter, not mBluetoothAdapter.
	 */
	public void unBond(String key) {
		for (BluetoothDevice d : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
			if (d.getName() == null) {
				continue;
			}
			if (d.getName().contains(key)
					|| (d.getAddress().contains(key)
					|| d.getAddress().replace(":", "").equals(key))) {
				BtsUtils.removeBondHid(d);
			}
		}
	}

	/**
	 * Removes an existing bond through the non-public removeBond method by reflection, then shows
	 * the same bonding prompt whether or not a bond existed.
	 */
	public void reBond() {
		if (_device == null) {
			return;
		}
		if (_device.getBondState() == BluetoothDevice.BOND_BONDED) {
			try {
				Method m = _device.getClass().getMethod("removeBond", (Class[])null);
				if (m != null) {
					m.invoke(_device);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		MainActivity.runUiThread(new Runnable() {
			@Override
			public void run() {
				UtilsDialog.doshowConfirm(null, "提示", "还没有配对手机,暂时无法使用自动开关锁功能,是否现在配对?", "确定", "取消", new Handler(Looper.getMainLooper()) {
					@Override
					public void handleMessage(Message msg) {
						_device.createBond();
					}
				}, null);
			}
		});
	}
}
