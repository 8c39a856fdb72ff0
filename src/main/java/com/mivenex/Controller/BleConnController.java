/*
 * Lists nearby Bluetooth devices and saves the one the user taps as the app's bound device. Scan
 * results come in through addBle, the MyApplication.BleCallback method. They are filtered by a
 * configured name prefix and kept one per MAC in LeDeviceListAdapter, along with bonded classic
 * devices that report a live link. A tap does one of three things: it saves the device at once, it
 * starts system bonding and polls until bonding completes, or it asks for a password and writes a
 * device record before popping this controller. The callback is registered in viewDidAppear and
 * cleared in viewDidDisappear and after binding, and _bondStart lets a pending bond poll resume
 * when the view returns.
 */
package com.mivenex.Controller;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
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
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.SpUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsBt;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.ble.BLESend;
import com.mivenex.ble.BleHelper;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.export.UtilsDialog;
import com.mivenex.jbs.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;

public class BleConnController extends com.mivenex.Controller.ConfigController implements MyApplication.BleCallback{
	protected MyApplication _app;

	protected RelativeLayout _root;
	protected View _baseView;
	protected boolean _setbg = false;
	protected Context _context;
	protected ListView mListView;
	protected String _tcolor = "";
	protected String _btname;
	protected String _btmac;
	/**
	 * Password applied by bindBle; left empty when binding goes through bonding from the tap
	 * itself.
	 */
	protected String _btpaswd = "";
	/**
	 * Required start of a listed device name; when it is empty, no name is filtered out.
	 */
	protected String _prefix = "";
	protected TreeNode _tnode;
	private LeDeviceListAdapter _adapter;
	/**
	 * Runs the bond polls on the main thread; viewDidDisappear and each checkBoud call clear it,
	 * so at most one poll is pending.
	 */
	Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Start time in ms of a bond wait still in progress; 0 means no wait is in progress.
	 */
	private long _bondStart = 0;

	/**
	 * Asks the top activity for coarse location access (request code 0x2C1) when it is not
	 * granted, then turns BLE on; the request does not wait for the user's answer.
	 */
	public BleConnController(Context baseContext) {
		super(baseContext);
		_context = baseContext;
		if(baseContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {
			ConfigActivity.topActivity().requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0x2C1);
		}
		BluetoothControl.enableBLE(baseContext);
	}

	@Override
	public String getName() {
		return this.getClass().getSimpleName();
	}

	@Override
	protected void findView() {
		super.findView();
		_root = (RelativeLayout)this;
	}

	/**
	 * Builds the list only when loadView(0) returns 0. Row text colour comes from the app-wide
	 * tablecell label colour first, and from the list node's own style.label.color only when the
	 * app-wide value is empty.
	 */
	private void initView(){
		int rid = loadView(0);
		if(rid==0){
			IViewCreator creator = ViewHelper.getCreator(_vid, "listview");
			if(creator==null)
				return;
			mListView = (ListView)(creator.getView());
			if(mListView!=null) {
				_tnode = creator._node;
				TreeNode tn = _tnode;
				String color = UtilsApp.gsAppCfg().get("widget.root.style.tablecell_label.style.label.color");
				if(!color.isEmpty()){
					_tcolor = UtilsApp.gsAppCfg().get("widget.root.style.tablecell_label.style.label.color");
				} else if (tn!=null && tn.get("style.label.color").isEmpty()==false) {
					_tcolor = _tnode.get("style.label.color");
				}
				_adapter = new LeDeviceListAdapter();
				mListView.setAdapter(_adapter);
				mListView.setOnItemClickListener(new OnItemClickListenerImpl());
			}
		}
	}

	/**
	 * A _vid of -1 marks the view as already released, so a second call does nothing.
	 */
	protected void release(){
		if(_vid==-1) return;
		ViewHelper.release(_vid);
		_vid = -1;
	}

	@Override
	public void viewDidLoad(){
		findView();
		initView();
		initFormTitleView();

		setBackground("form");
		setTouchBack(mListView, false);

		// The prefix is read before the addBle call below, so the current device also has to pass
		// the prefix filter.
		_prefix = UtilsApp.gsAppCfg().get("application.sys.ble_prefix");
		MainActivity._mainAct.checkBlePermissions();
		if (BLESend.isConnected() || BLESend.isValid()) {
			TreeNode curdev = UtilsField.curdev();
			// Picks the display name in order ble_name, tname, tid, and passes tid as the MAC. For
			// example, a device with no ble_name but tname "Pump" is listed as "Pump".
			if (curdev != null) {
				String ble_name = curdev.get("ble_name");
				if(ble_name.isEmpty()) {
					ble_name = curdev.get("tname");
				}
				if(ble_name.isEmpty()) {
					ble_name = curdev.get("tid");
				}
				addBle(ble_name, curdev.get("tid"), 0);
			}
		}
	}

	@Override
	public void viewDidAppear(){
		super.viewDidAppear();
		MyApplication.getInstance().setBleCallback(this);

		ViewHelper.updateField(_vid, UtilsApp.gsSwap().node("nil"));

		// Marks Bluetooth as offline and drops any link while choosing a device; viewDidDisappear
		// resets the offline flag to 0.
		UtilsField.setBtOffline(1);
		BluetoothControl.disconnect();
		BLESend.setConnect(false);

		if (BLESend.isConnected() || BLESend.isValid()) {
			addBle(UtilsApp.gsBtCtrl().mBluetoothLeService.mTid, UtilsApp.gsBtCtrl().mBluetoothLeService.mAddr, 0);
		}

		checkClassic();
		// Resumes a bond wait cut off when the view went away, using the original start time so
		// the 38 s limit still counts from the first tap.
		if (_bondStart != 0) {
			checkBoud(_bondStart);
		}
	}

	@Override
	public void viewDidDisappear(){
		super.viewDidDisappear();
		handler.removeCallbacksAndMessages(null);

		MyApplication.getInstance().setBleCallback(null);
		// BLE mode ends with the list: the bound device's first link finds its driver by its type (BLESend.check)
		UtilsField.setBtOffline(0);
	}

	/**
	 * Reads the adapter's hidden getConnectionState through reflection. Only when it reports
	 * STATE_CONNECTED does it list each bonded device that has a name and whose hidden isConnected
	 * returns true. Any reflection or cast failure is printed and ends the scan, leaving the
	 * devices already added.
	 */
	public void checkClassic() {
		UtilsField.devices().enumerator(-1);
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		try {
			Method isConnectedMethod = BluetoothAdapter.class.getDeclaredMethod("getConnectionState");
			isConnectedMethod.setAccessible(true);
			boolean isConnected = (Integer) isConnectedMethod.invoke(mBluetoothAdapter) == BluetoothAdapter.STATE_CONNECTED;
			if (isConnected) {
				Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices();
				for (BluetoothDevice d : devices) {
					if(d.getName()==null) continue;
					Method isConnectedMethodD = BluetoothDevice.class.getDeclaredMethod("isConnected");
					isConnectedMethod.setAccessible(true);
					boolean isConnectedD = (Boolean) isConnectedMethodD.invoke(d);
					if(isConnectedD)
						_adapter.addDevice(d.getName(), d.getAddress());
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void addBle(String name, String mac, int rssi){
		if(name==null || name.isEmpty())
		{
			return;
		}
		if(_prefix.isEmpty()==false && name.startsWith(_prefix)==false) return;
		ConfigActivity.topActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					_adapter.addDevice(name, mac);
				} catch (Exception ex) {
				}
				// Re-adds connected classic devices on every scan hit; addDevice skips MACs
				// already in the list, so this adds no duplicates.
				checkClassic();
				MainActivity.runUiThread(new Runnable() {
					@Override
					public void run() {
						_adapter.notifyDataSetChanged();
					}
				});
			}
		});
	}

	/**
	 * Backs the device list. Rows are kept in arrival order and a MAC appears at most once, so a
	 * repeated scan hit for the same MAC keeps its first row and label.
	 */
	private class LeDeviceListAdapter extends BaseAdapter {
		private ArrayList<Item> mLeDevices;
		private LayoutInflater mInflator;

		/**
		 * getView shows name, and a tap binds with display; addDevice fills both from one raw
		 * name.
		 */
		class Item
		{
			public String name;
			public String mac;
			public String display;

			public Item(String _name, String _mac, String _display)
			{
				name = _name;
				display = _display;
				mac = _mac;
			}
		}
		public LeDeviceListAdapter() {
			super();
			mLeDevices = new ArrayList<Item>();
			mInflator = ConfigActivity.topActivity().getLayoutInflater();
		}

		/**
		 * Scans the whole list for the same MAC before adding, so each call costs O(n). A name
		 * matching the current tid, or a MAC matching the current one, gets a suffix taken from
		 * BLESend's state: the valid state is checked before the connected state.
		 */
		public void addDevice(String name, String mac) {
			if(name==null) return;
			for(Item device : mLeDevices){
				if(device.mac != null && device.mac.equals(mac)){
					return;
				}
			}
			String display = name;
			if(display.equals(UtilsField.tid()) || mac.equals(UtilsField.mac())){
				if(BLESend.isValid()) {
					display += "(" + Lang.get("lang.device.dict.bt.1") + ")";
				} else if(BLESend.isConnected()){
					display += "(" + Lang.get("lang.device.dict.bt.2") + ")";
				}
			}
			// the shown name carries the connection state, the raw name is kept for binding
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
			// The row position serves as the id, so ids change if the list is cleared.
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolder viewHolder;
			if (view == null) {
				// Rows are inflated and coloured only when no view is recycled; a recycled row
				// keeps the labels and colours it was given.
				view = mInflator.inflate(R.layout.listitem_device, null);
				viewHolder = new ViewHolder();
				viewHolder.deviceAddress = (TextView) view.findViewById(R.id.device_address);
				viewHolder.deviceName = (TextView) view.findViewById(R.id.device_name);

				TextView textView1 = (TextView)view.findViewById(R.id.textView1);
				TextView textView2 = (TextView)view.findViewById(R.id.textView2);

				textView1.setText(Lang.get("lang.ble.info.name"));
				textView2.setText(Lang.get("lang.ble.info.addr"));
				view.setTag(viewHolder);

				if (_tcolor != null && !_tcolor.isEmpty()) {
					viewHolder.deviceAddress.setTextColor(DensityUtil.getArgb(_tcolor));
					viewHolder.deviceName.setTextColor(DensityUtil.getArgb(_tcolor));
					TextView textView01 = (TextView)view.findViewById(R.id.textView1);
					TextView textView02 = (TextView)view.findViewById(R.id.textView2);
					textView01.setTextColor(DensityUtil.getArgb(_tcolor));
					textView02.setTextColor(DensityUtil.getArgb(_tcolor));
				}
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			Item device = mLeDevices.get(i);
			final String deviceName = device.name;
			if (deviceName != null && deviceName.length() > 0) {
				viewHolder.deviceName.setText(deviceName);
			} else {
				// Rows whose stored name is empty show the unknown_device string resource.
				viewHolder.deviceName.setText(R.string.unknown_device);
			}
			viewHolder.deviceAddress.setText(device.mac);
			return view;
		}
	}

	static class ViewHolder {
		TextView deviceName;
		TextView deviceAddress;
	}

	@Override
	public void refreshData(int index, TreeNode tn) {
	}

	/**
	 * Clears every saved device so the bound one is the only record, keyed by MAC, with its name
	 * falling back to the MAC when empty. The role blobs are fixed unless ble_drole is configured.
	 * The password is stored as typed when ble_output is "none"; otherwise it is stored as
	 * UtilsBt.getPaswd returns it. The method then persists everything, drops the link and
	 * unregisters the scan callback.
	 */
	void bindBle() {
		TreeNode devs = UtilsField.devices();
		devs.clear();
		TreeNode node = devs.node(_btmac);
		if (_btname.isEmpty()) {
			_btname = _btmac;
		}
		node.set("ble_name", _btname);
		node.set("dev_name", _btname);
		node.set("tid", _btmac);
		node.set("ble_mac", _btmac);
		node.set("mrole", "OgAPAD4A/wH+AP8HDgD/A/8BBwA/5AAAPwC9AgcADwAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA==");
		node.set("dtype", UtilsApp.gsAppCfg().get("application.sys.ble_dtype"));
		Log.e("blelog", "BleConnController set dtype");
		String ble_drole = UtilsApp.gsAppCfg().get("application.sys.ble_drole");
		if (ble_drole.isEmpty()) {
			node.set("drole", "fqDAEADAChXSDAwAAAAAAAAAAABMABEoAAAFABAAmQMAAAAAPwAyAAwAMgAAAAAAAAAAAAAAAAAAAAAAAAAAAA==");
		} else {
			node.set("drole", UtilsApp.gsAppCfg().get("application.sys.ble_drole"));
		}
		UtilsField.updateSelMac(_btmac);
		String bldOutType = UtilsApp.gsAppCfg().get("application.sys.ble_output");
		if (bldOutType.equals("none")) {
			node.set("bld_paswd", _btpaswd);
			UtilsBt.setString("paswd", _btpaswd);
		} else {
			UtilsBt.setPaswd(_btpaswd);
			node.set("bld_paswd", UtilsBt.getPaswd(_btpaswd));
			UtilsBt.setString("paswd", UtilsBt.getPaswd(_btpaswd));
		}
		UtilsBt.setBTName(_btname);
		UtilsBt.setBTMac(_btmac);
		UtilsField.saveDevs();
		UtilsApp.getCfg().set("tid", _btmac);
		UtilsApp.getCfg().set("tname", _btname);
		BluetoothControl.disconnect();
		BLESend.setConnect(false);
		MyApplication.getInstance().setBleCallback(null);
	}

	// polls once a second for up to 38 s until the device is bonded
	void checkBoud(long start_t) {
		// Clears any earlier poll and _bondStart, so only this call decides whether the wait goes
		// on. For example, a call at start+37.5 s posts one more poll, but a call at start+38 s
		// posts nothing and leaves _bondStart at 0.
		handler.removeCallbacksAndMessages(null);
		_bondStart = 0;
		// Bond state is looked up by device name, not by MAC.
		if(UtilsApp.gsBtCtrl().isBound(_btname)) {
			bindBle();
			ControllerHelper.popControler(true);
			return;
		}
		long now = System.currentTimeMillis();
		if(now - start_t < 38000){
			_bondStart = start_t;
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					checkBoud(start_t);
				}
			};
			handler.postDelayed(runnable, 1000);
		}
	}

	private class OnItemClickListenerImpl implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// _btname takes the raw name, not the label with the state suffix, because bonding
			// checks and saved records use it.
			final LeDeviceListAdapter.Item device = _adapter.getDevice(position);
			if (device == null) return;
			final EditText inputServer = new EditText(getContext());
			_btname = device.display;
			_btmac = device.mac;

			inputServer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			// With ble_paswd "0" the device is saved at once with no password or role data. Unlike
			// bindBle, this keeps the other saved devices and writes tname and mac instead of
			// ble_name and ble_mac.
			if(UtilsApp.gsAppCfg().get("application.sys.ble_paswd").equals("0")){
				TreeNode devs = UtilsField.devices();
				TreeNode node = devs.node(_btmac);
				if (_btname.isEmpty()) {
					_btname = _btmac;
				}
				node.set("tname", _btname);
				node.set("dev_name", _btname);
				node.set("tid", _btmac);
				node.set("mac", _btmac);
				node.set("dtype", UtilsApp.gsAppCfg().get("application.sys.ble_dtype"));
				Log.e("blelog","set dtype");
				UtilsField.updateSelMac(_btmac);

				UtilsField.saveDevs();
				UtilsApp.getCfg().set("tid", _btmac);
				UtilsApp.getCfg().set("tname", _btname);
				BluetoothControl.disconnect();
				BLESend.setConnect(false);
				MyApplication.getInstance().setBleCallback(null);
				ConfigActivity.topActivity().popController(true);
				return;
			}
			// With ble_bond "1", an unbound device starts system pairing and waits in checkBoud.
			// Binding then happens with an empty password once the bond appears. A
			// RuntimeException from pairing abandons the attempt quietly.
			if (UtilsApp.gsAppCfg().get("application.sys.ble_bond").equals("1")) {
				_btpaswd = "";
				if (!UtilsApp.gsBtCtrl().isBound(_btname)) {
					try {
						BluetoothControl.disconnect();
						BluetoothAdapter defAdapter = BluetoothAdapter.getDefaultAdapter();
						if (defAdapter != null) {
							BluetoothDevice remoteDevice = defAdapter.getRemoteDevice(_btmac);
							if (remoteDevice != null)
								remoteDevice.createBond();  //调用此方法能直接弹出配对框并完成配对
						}
						checkBoud(System.currentTimeMillis());
					} catch (RuntimeException e) {
					}
					return;
				}
			}
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
			alertDialog.setTitle(Lang.get("lang.ble.conn.setmsg"))
					.setIcon(android.R.drawable.ic_dialog_info)
					.setView(inputServer)
					.setNegativeButton(Lang.get("lang.common.keys.cancel"), null);
			alertDialog.setPositiveButton(Lang.get("lang.common.keys.ok"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String value = inputServer.getText().toString();
					// Passwords shorter than 6 characters only show an alert and leave the
					// dialog's result unused.
					if (value.length() < 6) {
						UtilsDialog.showAlert("lang.ble.alert.paswd_les6",null);
						return;
					}
					if (UtilsApp.gsAppCfg().get("application.sys.ble_bond").equals("1")) {
						_btpaswd = value;
						if (!UtilsApp.gsBtCtrl().isBound(_btname)) {
							try {
								BluetoothControl.disconnect();
								BluetoothAdapter defAdapter = BluetoothAdapter.getDefaultAdapter();
								if (defAdapter != null) {
									BluetoothDevice device = defAdapter.getRemoteDevice(_btmac);
									if (device != null)
										device.createBond();  //调用此方法能直接弹出配对框并完成配对
								}
								checkBoud(System.currentTimeMillis());
							} catch (RuntimeException e) {
							}
							return;
						}
					}
					long tick = System.currentTimeMillis() / 1000;
					// A 64-character value is handled as a token, not a password. The key is the
					// hex of the first 16 bytes of the name padded with '0' characters. For
					// example, "AB" gives the hex of "AB" plus fourteen '0' bytes, which is 32 hex
					// digits.
					if (value.length() == 64) {
						String key = Hex.bytesToHexString((_btname + "0000000000000000").getBytes()).substring(0, 32);
						SpUtil.getInstance().setBtKey(key);
						String text = BleHelper.decrypt(value);
						// When the decrypted text starts with the fixed marker, the alert fires if
						// the current time in seconds is greater than the number held in hex
						// characters 50 to 64. This branch writes no device record before the
						// controller pops.
						if (text.substring(0, 8).equals("61757468")) {
							String rand = text.substring(8, 36);
							Long dwTime = Long.parseLong(text.substring(36, 50), 16);
							Long delta = Long.parseLong(text.substring(50, 64), 16);
							if(tick-delta > 0) {
								UtilsDialog.showAlert("lang.ble.alert.auth_exp", null);
								return;
							}
						}
					} else {
						// Repeats bindBle's record writing with the typed value as the password,
						// and clears all other saved devices in the same way.
						TreeNode devs = UtilsField.devices();
						devs.clear();
						TreeNode node = devs.node(_btmac);
						if (_btname.isEmpty()) {
							_btname = _btmac;
						}
						node.set("ble_name", _btname);
						node.set("dev_name", _btname);
						node.set("tid", _btmac);
						node.set("ble_mac", _btmac);
						node.set("mrole", "OgAPAD4A/wH+AP8HDgD/A/8BBwA/5AAAPwC9AgcADwAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA==");
						node.set("dtype", UtilsApp.gsAppCfg().get("application.sys.ble_dtype"));
						Log.e("blelog", "BleConnController set dtype");
						String ble_drole = UtilsApp.gsAppCfg().get("application.sys.ble_drole");
						if (ble_drole.isEmpty()) {
							node.set("drole", "fqDAEADAChXSDAwAAAAAAAAAAABMABEoAAAFABAAmQMAAAAAPwAyAAwAMgAAAAAAAAAAAAAAAAAAAAAAAAAAAA==");
						} else {
							node.set("drole", UtilsApp.gsAppCfg().get("application.sys.ble_drole"));
						}
						UtilsField.updateSelMac(_btmac);
						String bldOutType = UtilsApp.gsAppCfg().get("application.sys.ble_output");
						if (bldOutType.equals("none")) {
							node.set("bld_paswd", value);
							UtilsBt.setString("paswd", value);
						} else {
							UtilsBt.setPaswd(value);
							node.set("bld_paswd", UtilsBt.getPaswd(value));
							UtilsBt.setString("paswd", UtilsBt.getPaswd(value));
						}
						UtilsBt.setBTName(_btname);
						UtilsBt.setBTMac(_btmac);
						UtilsField.saveDevs();
						UtilsApp.getCfg().set("tid", _btmac);
						UtilsApp.getCfg().set("tname", _btname);
						BluetoothControl.disconnect();
						BLESend.setConnect(false);
						MyApplication.getInstance().setBleCallback(null);
					}
					// Reached after a saved password, and also after an accepted token that wrote
					// no record.
					ConfigActivity.topActivity().popController(true);
				}
			});
			alertDialog.show();
		}
	}
}
