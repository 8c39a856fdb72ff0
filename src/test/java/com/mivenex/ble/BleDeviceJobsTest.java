package com.mivenex.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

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
import com.mivenex.start.StartJobTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The second-link BLE devices: the anion purifier on its own GATT link (BluetoothLeAnion), the
 * OBD dongle on the OBD link (BluetoothLeOBD_Ble).
 */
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
	public void tearDown() throws Exception {
		new StartJobTest().tearDown(); // the BLE start and the scan started the app's tick and beacon scanner
		BLESend.setBleObd(null);
		ble.tearDown();
		ConfigActivity._mainAct = null;
		BleOFAN_MOD.btmode = 0;
		BluetoothLeOBD_Ble.UUID_SERVICE = null;
		BluetoothLeOBD_Ble.UUID_WRITE = null;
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
		return String.format("%s%02X", rsp, GattDeviceStandIn.sum(rsp.substring(2)));
	}

	/**
	 * cmd_anion: the purifier's link hands its own driver to BLESend, the command reaches the
	 * purifier as BleOFAN_MOD frames it, and its status reply answers the slot and fills the
	 * device's status.
	 */
	@Test(timeout = 30000)
	public void anionCommandReachesThePurifierAndItsStatus() throws Exception {
		GattDeviceStandIn device = new GattDeviceStandIn(BleJobsTest.MAC, BleDeviceJobsTest::anionReply);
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

	/**
	 * The dongle's side of BleObdCyw: a command in text ended by CR, answered in hex text ended
	 * by its prompt: 60 km/h (41 0D), 1726 rpm (41 0C), 50 degrees (41 05), 12345.6 km (41 A6);
	 * 03 lists its fault P0133 until 04 clears it (44).
	 */
	static class ObdDongle implements GattDeviceStandIn.Responder {
		boolean fault = true;

		@Override
		public String reply(String frame) {
			String rsp;
			switch (Hex.hexStringToString(frame).trim()) {
				case "010D":
					rsp = "41 0D 3C";
					break;
				case "010C":
					rsp = "41 0C 1A F8";
					break;
				case "0105":
					rsp = "41 05 5A";
					break;
				case "01A6":
					rsp = "41 A6 00 01 E2 40";
					break;
				case "03":
					rsp = fault ? "43 01 33 00 00 00 00" : "43 00 00 00 00 00 00";
					break;
				case "04":
					fault = false;
					rsp = "44";
					break;
				default:
					rsp = "?";
			}
			return Hex.char2hex((rsp + "\r\r>").toCharArray());
		}
	}

	/**
	 * OBD: the scan finds the dongle and opens its link; the app's tick reads its data into the
	 * device's status; obdfaultdtl reads its fault codes and obdclr clears them.
	 */
	@Test(timeout = 30000)
	public void obdDongleIsReadAndItsFaultsCleared() throws Exception {
		String mac = "C0:11:22:33:44:77";
		GattDeviceStandIn device = new GattDeviceStandIn(mac, new ObdDongle());
		BluetoothDevice dongle = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
		shadowOf(dongle).setName("OBDIICLOUD");
		MyApplication.getInstance().initBle(); // the app's BLE start: its scan takes the dongle
		MyApplication.getInstance().onNonBeaconLeScan(dongle, -50, new byte[0]);
		assertTrue(device.accept());
		TreeNode lloc = ble.dev.node("lloc");
		assertTrue(StartJobTest.await(() -> lloc.get("mileage").equals("12345")));
		assertEquals("60", lloc.get("speed"));
		assertEquals("1726", lloc.get("o_rpm"));
		assertEquals("50", lloc.get("o_temp"));

		End read = fire("actions.test.obd", "{\"a\":{\"type\":\"obdfaultdtl\",\"code\":\"03\"}}");
		assertTrue(StartJobTest.await(() -> read.rsp != null));
		assertEquals("000000", UtilsField.getRetCode(read.rsp));
		assertEquals("1", lloc.get("obd.fcount"));
		assertTrue(lloc.has("obd.fault.P0133"));

		End clear = fire("actions.test.obd", "{\"a\":{\"type\":\"obdclr\",\"code\":\"04\"}}");
		assertTrue(StartJobTest.await(() -> clear.rsp != null));
		assertEquals("000000", UtilsField.getRetCode(clear.rsp));
		assertEquals("0", lloc.get("obd.fcount"));
		assertTrue(device.written.contains(Hex.char2hex("04\r".toCharArray())));
	}
}
