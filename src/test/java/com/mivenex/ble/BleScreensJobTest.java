package com.mivenex.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mivenex.Cmd.ActionJobsTest;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.backend.StandInBackend;
import com.mivenex.device.GattDeviceStandIn;
import com.mivenex.start.StartApp;
import com.mivenex.start.StartJobTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.file.Files;


/**
 * The BLE screens: scan and bind a device, learn the proximity levels from the link's RSSI,
 * update the device's firmware.
 */
@RunWith(RobolectricTestRunner.class)
public class BleScreensJobTest {
	ConfigActivity act;
	final BleJobsTest ble = new BleJobsTest();

	@Before
	public void setUp() throws Exception {
		BleJobsTest.offline();
		act = (ConfigActivity) StartJobTest.mainScreen(); // the main screen, with its push layer
		ble.device();
		ConfigActivity._topActivity = act;
	}

	@After
	public void tearDown() throws Exception {
		ble.tearDown();
		ConfigActivity._mainAct = null;
		BleCY02.btmode = 0;
		BleCY02.btfmode = 11;
		BleCY02.btrand = "";
	}

	/** The view of the top screen's widget id. */
	static View widget(String id) {
		return ViewHelper.getCreator(ConfigActivity.topActivity().topController().getVid(), id).getView();
	}

	/**
	 * Scan and pair: a device the scan hears is listed; choosing it with its password makes it the
	 * current device, and the app's first link to it passes the driver's check (the factory
	 * password: the paired record has no key), so unlock reaches the device.
	 */
	@Test(timeout = 300000)
	public void scannedDeviceIsListedAndBound() throws Exception {
		ble.dev.set("dtype", "JB01"); // the current device, as after the sign-in, is a tracker: no BLE driver yet
		StartApp.radioOn();
		BleJobsTest.fire("actions.ble.scan");
		GattDeviceStandIn device = new GattDeviceStandIn("C0:11:22:33:44:66", "JB-Car", "25", "121212");
		StartApp.advertise(device);
		ListView list = (ListView) widget("listview");
		StartJobTest.await(() -> list.getAdapter().getCount() == 1);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("123456");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ActionJobsTest.idle();
		assertEquals("C0:11:22:33:44:66", UtilsApp.getCfg().get("tid"));
		assertEquals("JB-Car", UtilsField.devices().get("C0:11:22:33:44:66.ble_name"));
		assertEquals("TD501", UtilsField.devices().get("C0:11:22:33:44:66.dtype"));
		StartApp.startServices();
		assertTrue(StartJobTest.await(() -> {
			StartApp.advertise(device);
			StartApp.accept(device);
			return BLESend.isValid();
		}));
		BleJobsTest.fire("actions.ble.unlock");
		assertTrue(StartJobTest.await(() -> UtilsField.curdev().get("lloc.lockst").equals("0")));
	}

	/** A TD05 whose password is not the app's (the record's btkey) leaves the check unanswered: unlock on that link answers EC0173. */
	@Test(timeout = 300000)
	public void aWrongDevicePasswordIsRefused() throws Exception {
		GattDeviceStandIn device = ble.link(new GattDeviceStandIn(BleJobsTest.MAC, "", "25", "123123").responder);
		assertTrue(StartJobTest.await(() -> BleJobsTest.writtenSince(device, 0, "FF550A30")));
		ActionJobsTest.idle(); // an answer to the check would come in here
		ActionJobsTest.End end = BleJobsTest.fire("actions.ble.unlock");
		assertTrue(StartJobTest.await(() -> end.rsp != null));
		assertEquals("EC0173", end.rsp.get("sys_head.ret_code"));
	}

	/** The BLE control page's RSSI slider asks the linked KD01 device for the levels it holds. */
	@Test(timeout = 300000)
	public void rssiSliderReadsTheDevicesLevels() throws Exception {
		ble.dev.set("dtype", "BLKD01");
		ble.dev.set("btkey", "000000");
		GattDeviceStandIn device = ble.connect(new GattDeviceStandIn(BleJobsTest.MAC, "", "KD", "000000").responder);
		assertTrue("the link authenticates", BLESend.isValid());
		int n = device.written.size();
		BleJobsTest.fire("actions.ble.control");
		assertTrue(StartJobTest.await(() -> device.written.subList(n, device.written.size()).stream().anyMatch(f -> f.startsWith("36", 12))));
	}

	/**
	 * Learning: readings of the link's RSSI are captured while "check" runs for a mode (11 in the
	 * car, 13 near it); "commit" saves the levels to the device and runs actions.device.103017.
	 */
	@Test(timeout = 300000)
	public void rssiLearningSavesTheDevicesLevels() throws Exception {
		GattDeviceStandIn device = ble.connect(GattDeviceStandIn::td05);
		assertTrue("the link authenticates", BLESend.isValid());
		TreeNode data = new TreeNode(); // the backend keeps the levels
		data.set("sessions.S5", "U5");
		data.set("accounts.U5.devs." + BleJobsTest.TID, "1");
		data.node("devices." + BleJobsTest.TID).copy(ble.dev); // a device list it sends keeps the device
		StandInBackend.start(Server.getPortCmd(), 0, 0, 0, data);
		BleJobsTest.fire("actions.ble.net");
		EditText mode = (EditText) widget("mode");
		int[][] readings = {{-40, -44, -42}, {-70, -74, -72}};
		String[] modes = {"11", "13"};
		for (int m = 0; m < 2; m++) {
			mode.setText(modes[m]);
			widget("check").performClick();
			for (int r : readings[m]) device.app.onReadRemoteRssi(device.gatt, r, 0);
			widget("check").performClick();
		}
		widget("commit").performClick();
		ActionJobsTest.idle();
		assertEquals("40.00,44.00,70.00,74.00", UtilsField.curdev().get("bt_dev"));
		assertTrue(StartJobTest.await(() -> Lang.get("lang.ble.net.saved").equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("40.00,44.00,70.00,74.00", StandInBackend.data().get("devices." + BleJobsTest.TID + ".bt_dev"));
	}

	/** Stop clears the mode's samples; a check tapped after it starts capturing for that mode. */
	@Test(timeout = 300000)
	public void checkAfterStopStartsCapture() throws Exception {
		BleJobsTest.fire("actions.ble.net");
		((EditText) widget("mode")).setText("11");
		widget("stop").performClick();
		Button check = (Button) widget("check");
		check.performClick();
		assertEquals(Lang.get("lang.common.keys.end"), check.getText().toString());
	}

	/** The firmware screen's tips once Update is tapped: its text that holds the handshake step. */
	static String tips(View v) {
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(Lang.get("lang.device.firmware.step_sharehand"))) {
			return ((TextView) v).getText().toString();
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			String t = tips(((ViewGroup) v).getChildAt(i));
			if (!t.isEmpty()) {
				return t;
			}
		}
		return "";
	}

	/**
	 * xjbleupd: the firmware screen shows the device's version for the picked file, then Update
	 * sends the file's header and its data in 128-byte blocks, checks and updates, and shows the end.
	 */
	@Test(timeout = 300000)
	public void firmwareUpdateSendsThePickedFile() throws Exception {
		GattDeviceStandIn.Cy02 cy = new GattDeviceStandIn.Cy02(BleJobsTest.KEY);
		GattDeviceStandIn device = firmwareScreen(cy);
		View root = act.getWindow().getDecorView();
		// a 200-byte file: 4 head bytes, 16 version bytes, 12 info bytes, 168 data bytes
		byte[] image = new byte[200];
		for (int i = 0; i < image.length; i++) {
			image[i] = (byte) i;
		}
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "firmware.bin");
		Files.write(file.toPath(), image);
		StartJobTest.shown(root, Button.class, Lang.get("lang.device.firmware.select")).performClick();
		Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
		shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		assertTrue("the device's version is shown",
				StartJobTest.await(() -> StartJobTest.shown(root, TextView.class, "V2.0") != null));
		// the user reads it before tapping Update: the app's tick, which asks for the version until
		// it comes, has gone round twice since, and a query it still sent is answered
		VarHandle ticks = MethodHandles.privateLookupIn(MyApplication.class, MethodHandles.lookup()).findVarHandle(MyApplication.class, "_lseq", long.class);
		long seen = (long) ticks.get(MyApplication.getInstance());
		assertTrue(StartJobTest.await(() -> (long) ticks.get(MyApplication.getInstance()) > seen + 1));

		StartJobTest.shown(root, Button.class, Lang.get("lang.device.firmware.update")).performClick();
		String done = Lang.get("lang.device.firmware.step_firmres_suc");
		// the app's tick runs the steps while the device stays in reach
		StartJobTest.await(() -> {
			StartApp.advertise(device);
			return BleCY02.btfmode == 11 && tips(root).endsWith(done);
		});
		assertTrue("the update ends: " + tips(root), tips(root).endsWith(done));
		String hex = Hex.bytesToHex(image).toUpperCase();
		assertEquals(hex.substring(0, 64), cy.header);
		assertEquals(hex.substring(64), String.join("", cy.blocks.values()));
		assertEquals(128, (int) cy.blocks.lastKey());
	}

	/** The firmware screen with a CY02 device linked, the session key agreed. */
	GattDeviceStandIn firmwareScreen(GattDeviceStandIn.Cy02 cy) throws Exception {
		ble.dev.set("dtype", "CY201");
		ble.dev.set("btkey", BleJobsTest.KEY);
		BleCY02.btmode = 0;
		BleCY02.btfmode = 11;
		BleCY02.btencode = true;
		GattDeviceStandIn device = ble.connect(cy);
		assertTrue("the session key is agreed", StartJobTest.await(BLESend::isValid));
		BleJobsTest.fire("actions.ble.firmware");
		ActionJobsTest.idle();
		return device;
	}

	/** Update before a file is picked: the header step sends the empty file's info, and the screen tells the update failed. */
	@Test(timeout = 300000)
	public void firmwareUpdateWithNoFileSendsAnEmptyHeader() throws Exception {
		GattDeviceStandIn device = firmwareScreen(new GattDeviceStandIn.Cy02(BleJobsTest.KEY));
		View root = act.getWindow().getDecorView();
		StartJobTest.shown(root, Button.class, Lang.get("lang.device.firmware.update")).performClick();
		String failed = Lang.get("lang.device.firmware.step_firmres_fail");
		assertTrue("the update fails: " + tips(root), StartJobTest.await(() -> {
			StartApp.advertise(device);
			return tips(root).endsWith(failed);
		}));
	}
}
