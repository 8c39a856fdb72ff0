package com.mivenex.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.IAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The second-link BLE devices: the anion purifier on its own GATT link (BluetoothLeAnion). */
@RunWith(RobolectricTestRunner.class)
public class BleDeviceJobsTest {
	final BleJobsTest ble = new BleJobsTest();

	/** The end of a fired action: its result. */
	static class End implements IAction.Delegate {
		TreeNode rsp;

		public void beginExecute(int s, TreeNode p) {
		}

		public void endExecute(int s, TreeNode p) {
		}

		public void finishExecute(int s, TreeNode p) {
			rsp = p;
		}

		public void exceptinExecute(int s, TreeNode p) {
			finishExecute(s, p);
		}
	}

	@Before
	public void setUp() {
		ConfigActivity act = Robolectric.buildActivity(ConfigActivity.class).setup().get();
		ConfigActivity._topActivity = act;
		ConfigActivity._mainAct = Robolectric.buildActivity(MainActivity.class).get();
		ble.setUp();
		BleOFAN_MOD.btmode = 0;
		BleOFAN_MOD.gsSequence = 0;
	}

	@After
	public void tearDown() {
		ble.tearDown();
		ConfigActivity._mainAct = null;
		BleOFAN_MOD.btmode = 0;
		BluetoothLeOBD_Ble.UUID_SERVICE = null;
		BluetoothLeOBD_Ble.UUID_WRITE = null;
		BluetoothLeOBD_Ble.MY_SERVICE_UUID_WRITE = "0000FFE3-0000-1000-8000-00805F9B34FB";
	}

	/** Puts the steps (JSON) into the app config as an action and fires it as CmdHelper does. */
	static End fire(String path, String steps) {
		TreeNode action = UtilsApp.gsAppCfg().node(path);
		action.clear();
		TreeJson.parse(action, "{\"steps\":" + steps + "}");
		End end = new End();
		CmdHelper.ctrlAction(null, path, end, -1, "");
		return end;
	}

	/**
	 * The purifier's side of BleOFAN_MOD, as its parser reads a frame: A5, sequence, length L
	 * (the frame is L + 4 bytes), type, L - 1 payload bytes, the sum of the bytes after A5. It
	 * answers a command (type 60) with its status: byte 0 bit 0 fan on, bit 1 level 4; byte 1 bit
	 * 0 filter level 4; bytes 2-3 the idle and work times.
	 */
	static String anionReply(String frame) {
		if (!frame.startsWith("A5") || !frame.substring(6, 8).equals("60")) {
			return null;
		}
		String rsp = "A5" + frame.substring(2, 4) + "05" + "60" + "03013214";
		int sum = 0;
		for (char c : Hex.hex2char(rsp.substring(2))) {
			sum += c;
		}
		return String.format("%s%02X", rsp, sum % 256);
	}

	/**
	 * cmd_anion: the purifier's link hands its own driver to BLESend, the command reaches the
	 * purifier as BleOFAN_MOD frames it, and its status reply answers the slot and fills the
	 * device's status.
	 */
	@Test(timeout = 30000)
	public void anionCommandReachesThePurifierAndItsStatus() throws Exception {
		GattDeviceStandIn device = new GattDeviceStandIn(BleJobsTest.MAC, BleDeviceJobsTest::anionReply);
		// the purifier offers its frames on FFE1 of service FFE0
		BluetoothLeOBD_Ble.MY_SERVICE_UUID_WRITE = GattDeviceStandIn.DATA.toString().toUpperCase();
		BluetoothLeOBD_Ble.UUID_SERVICE = GattDeviceStandIn.SERVICE;
		BluetoothLeOBD_Ble.UUID_WRITE = GattDeviceStandIn.DATA;
		BluetoothLeAnion link = MyApplication.bleAnion();
		assertTrue(link.connect(BleJobsTest.MAC));
		assertTrue(device.accept());
		BleJobsTest.await(() -> link.mGattCharacteristicWrite != null);
		assertEquals("the link's own driver is in use", "1", ble.dev.get("anion_ol"));

		End end = fire("actions.test.anion", "{\"a\":{\"type\":\"cmd_anion\",\"code\":\"303212\"}}");
		BleJobsTest.await(() -> end.rsp != null && ble.dev.get("lloc.st_lev").equals("4"));
		// 60 08 (fan on), then the default idle and work times 1 and 1, then the byte sum
		assertEquals("A50104600801016F", device.written.get(0));
		assertEquals("000000", UtilsField.getRetCode(end.rsp));
		assertEquals("1", ble.dev.get("lloc.fs"));
		assertEquals("4", ble.dev.get("lloc.st_lev"));
		assertEquals("4", ble.dev.get("lloc.st_lef"));
	}
}
