package com.mivenex.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.view.View;
import android.widget.ListView;

import com.mivenex.Cmd.ActionJobsTest;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.device.GattDeviceStandIn;
import com.mivenex.start.StartApp;
import com.mivenex.start.StartJobTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The second-link BLE devices, from the BLE page's actions: the anion purifier on its own GATT
 * link (BluetoothLeAnion), the OBD dongle on the OBD link (BluetoothLeOBD_Ble).
 */
@RunWith(RobolectricTestRunner.class)
public class BleDeviceJobsTest {
	final BleJobsTest ble = new BleJobsTest();

	@Before
	public void setUp() throws Exception {
		BleJobsTest.offline();
		ConfigActivity._topActivity = (ConfigActivity) StartJobTest.mainScreen(); // the main screen, with its push layer
		ble.device();
		BleOFAN_MOD.btmode = 0;
		BleOFAN_MOD.gsSequence = 0;
	}

	@After
	public void tearDown() throws Exception {
		BLESend.setBleObd(null);
		ble.tearDown();
		ConfigActivity._mainAct = null;
		BleOFAN_MOD.btmode = 0;
		BluetoothLeOBD_Ble.UUID_SERVICE = null;
		BluetoothLeOBD_Ble.UUID_WRITE = null;
	}

	/**
	 * The purifier: Find purifier lists what the scan hears; picking the purifier connects its own
	 * link, whose driver BLESend takes; Fan on (cmd_anion) reaches it as BleOFAN_MOD frames it, and
	 * its status reply answers the slot and fills the device's status.
	 */
	@Test(timeout = 300000)
	public void purifierPickedFromTheScanSwitchesItsFan() throws Exception {
		GattDeviceStandIn device = new GattDeviceStandIn(BleJobsTest.MAC, "Purifier", "AN", "");
		StartApp.radioOn();
		BleJobsTest.fire("actions.ble.anionscan");
		StartApp.advertise(device);
		ListView list = (ListView) ViewHelper.getCreator(ConfigActivity.topActivity().topController().getVid(), "listview").getView();
		StartJobTest.await(() -> list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		list.performItemClick(row, 0, 0);
		assertTrue(StartApp.accept(device));
		StartJobTest.await(() -> MyApplication.bleAnion().mGattCharacteristicWrite != null);
		assertEquals("the link's own driver is in use", "1", ble.dev.get("anion_ol"));

		ActionJobsTest.End end = BleJobsTest.fire("actions.ble.fanon");
		StartJobTest.await(() -> end.rsp != null && ble.dev.get("lloc.st_lev").equals("4"));
		// 60 08 (fan on), then the default idle and work times 1 and 1, then the byte sum
		assertEquals("A50104600801016F", device.written.get(0));
		assertEquals("000000", UtilsField.getRetCode(end.rsp));
		assertEquals("1", ble.dev.get("lloc.fs"));
		assertEquals("4", ble.dev.get("lloc.st_lef"));
	}

	/**
	 * OBD: the scan hears the dongle and opens its link; the app's tick reads its data into the
	 * device's status; Read faults (obdfaultdtl) reads its fault codes and Clear faults (obdclr)
	 * clears them.
	 */
	@Test(timeout = 300000)
	public void obdDongleIsReadAndItsFaultsCleared() throws Exception {
		GattDeviceStandIn device = new GattDeviceStandIn("C0:11:22:33:44:77", "OBDIICLOUD", "47", "");
		StartApp.radioOn();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the app's BLE start
		StartApp.advertise(device);
		assertTrue(StartApp.accept(device));
		TreeNode lloc = ble.dev.node("lloc");
		// the app's tick reads it while the dongle stays in reach
		StartJobTest.await(() -> { StartApp.advertise(device); return lloc.get("mileage").equals("12345"); });
		assertEquals("12345", lloc.get("mileage"));
		assertEquals("60", lloc.get("speed"));
		assertEquals("1726", lloc.get("o_rpm"));
		assertEquals("50", lloc.get("o_temp"));

		ActionJobsTest.End read = BleJobsTest.fire("actions.ble.obdread");
		assertTrue(StartJobTest.await(() -> read.rsp != null));
		assertEquals("000000", UtilsField.getRetCode(read.rsp));
		assertEquals("1", lloc.get("obd.fcount"));
		assertTrue(lloc.has("obd.fault.P0133"));

		ActionJobsTest.End clear = BleJobsTest.fire("actions.ble.obdclear");
		assertTrue(StartJobTest.await(() -> clear.rsp != null));
		assertEquals("000000", UtilsField.getRetCode(clear.rsp));
		assertEquals("0", lloc.get("obd.fcount"));
		assertTrue(device.written.contains(Hex.char2hex("04\r".toCharArray())));
	}
}
