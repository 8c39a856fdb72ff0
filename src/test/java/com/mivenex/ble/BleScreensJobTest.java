package com.mivenex.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ConfigController;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.start.StartJobTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.TreeMap;

import javax.crypto.Cipher;

/**
 * The BLE screens: scan and bind a device, learn the proximity levels from the link's RSSI,
 * update the device's firmware.
 */
@RunWith(RobolectricTestRunner.class)
public class BleScreensJobTest {
	ConfigActivity act;
	final BleJobsTest ble = new BleJobsTest();

	@Before
	public void setUp() {
		act = Robolectric.buildActivity(ConfigActivity.class).setup().get();
		ConfigActivity._topActivity = act;
		ConfigActivity._mainAct = Robolectric.buildActivity(MainActivity.class).get();
		ControllerHelper.resetStack(act);
		ble.setUp();
	}

	@After
	public void tearDown() throws Exception {
		new StartJobTest().tearDown(); // the scan started the app's tick thread: it stops here
		UtilsField.setBtOffline(0); // the scan screen leaves the app offline (a static flag)
		ble.tearDown();
		ConfigActivity._mainAct = null;
		BleCY02.btmode = 0;
		BleCY02.btfmode = 11;
		BleCY02.btrand = "";
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	ConfigController screen(String controller, String items) {
		TreeJson.parse(UtilsApp.gsAppCfg().node("widget.form.ble"), "{\"width\":360,\"height\":640,\"items\":" + items + "}");
		ConfigController ctrl = ControllerHelper.createControler(controller, "widget.form.ble", act);
		ctrl.viewDidAppear();
		idle();
		return ctrl;
	}

	/** A device found by the scan is listed; choosing it with its password makes it the current device. */
	@Test(timeout = 30000)
	public void scannedDeviceIsListedAndBound() {
		ConfigController ctrl = screen("BleConnController",
				"{\"l\":{\"type\":\"abslistview\",\"id\":\"listview\",\"width\":360,\"height\":500}}");
		BluetoothDevice dev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:11:22:33:44:66");
		shadowOf(dev).setName("JB-Car");
		MyApplication.getInstance().onNonBeaconLeScan(dev, -50, new byte[0]);
		idle();
		ListView list = (ListView) ViewHelper.getCreator(ctrl.getVid(), "listview").getView();
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("123456");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("C0:11:22:33:44:66", UtilsApp.getCfg().get("tid"));
		assertEquals("JB-Car", UtilsField.devices().get("C0:11:22:33:44:66.ble_name"));
	}

	/**
	 * Learning: readings of the link's RSSI are captured while "check" runs for a mode (11 in the
	 * car, 13 near it); "commit" saves the levels to the device and runs actions.device.103017.
	 */
	@Test(timeout = 30000)
	public void rssiLearningSavesTheDevicesLevels() throws Exception {
		GattDeviceStandIn device = ble.connect(BleJobsTest::td05Reply);
		assertTrue("the link authenticates", BLESend.isValid());
		TreeJson.parse(UtilsApp.gsAppCfg().node("actions.device.103017"),
				"{\"steps\":{\"a\":{\"type\":\"fldtouch\",\"field\":\"learnt\",\"value\":\"1\"}}}");
		ConfigController ctrl = screen("BleNetController",
				"{\"m\":{\"type\":\"abstexthint\",\"id\":\"mode\",\"field\":\"mode\"},"
						+ "\"c\":{\"type\":\"absbtn\",\"id\":\"check\"},\"s\":{\"type\":\"absbtn\",\"id\":\"commit\"}}");
		EditText mode = (EditText) ViewHelper.getCreator(ctrl.getVid(), "mode").getView();
		int[][] readings = {{-40, -44, -42}, {-70, -74, -72}};
		String[] modes = {"11", "13"};
		for (int m = 0; m < 2; m++) {
			mode.setText(modes[m]);
			ViewHelper.getCreator(ctrl.getVid(), "check").getView().performClick();
			for (int r : readings[m]) device._app.onReadRemoteRssi(device._gatt, r, 0);
			ViewHelper.getCreator(ctrl.getVid(), "check").getView().performClick();
		}
		ViewHelper.getCreator(ctrl.getVid(), "commit").getView().performClick();
		idle();
		assertEquals("40.00,44.00,70.00,74.00", UtilsField.curdev().get("bt_dev"));
		assertEquals("1", UtilsApp.gsSwap().get("learnt"));
	}

	/**
	 * The device side of BleCY02: FF 55, L, 30, the key (10 the device's, 30 the session's, 20
	 * the update's), an AES run of type, id, sequence, length, fill, data, fill bytes and their
	 * sum, then the byte sum and 00; the app writes it in 20-byte parts. The device hands out a
	 * random of its own for the session (27 01/02) and for the update (27 03/04), tells its
	 * version (22 05), and answers the update's steps (34 header, 36 blocks at their offset, 37 01
	 * check, 37 21 update) with 01, keeping the blocks. Its answers are sealed with the session key.
	 */
	static class Cy02Device implements GattDeviceStandIn.Responder {
		static final String KEY = BleJobsTest.Bt05Device.KEY;
		static final String RAND = "A0A1A2A3A4A5A6A7A8A9AAABACADAEAF";
		static final String FIRM = "B0B1B2B3B4B5B6B7B8B9BABBBCBDBEBF";
		String in = "";
		String header = "";
		final TreeMap<Integer, String> blocks = new TreeMap<>();

		static String frame(String key, String head, String cmd, String data) {
			int len = data.length() / 2;
			int fill = (16 - (len + 6) % 16) % 16;
			String plain = String.format("%s00%02X%02X%s%s", cmd, len + fill + 1, fill, data, "00".repeat(fill));
			String sealed = BleJobsTest.Bt05Device.aes(Cipher.ENCRYPT_MODE, key,
					plain + String.format("%02X", GattDeviceStandIn.sum(plain)));
			String body = String.format("%02X30%s%s", len + fill + 9, head, sealed);
			return String.format("FF55%s%02X00", body, GattDeviceStandIn.sum(body));
		}

		static String sealed(String rand) {
			return "0110" + BleJobsTest.Bt05Device.aes(Cipher.ENCRYPT_MODE, KEY, rand);
		}

		@Override
		public String reply(String part) {
			in += part;
			if (in.length() < 6 || in.length() < (Integer.parseInt(in.substring(4, 6), 16) + 4) * 2) {
				return null;
			}
			String f = in;
			in = "";
			String head = f.substring(8, 10);
			String key = head.equals("10") ? KEY : head.equals("20") ? FIRM : RAND;
			String plain = BleJobsTest.Bt05Device.aes(Cipher.DECRYPT_MODE, key, f.substring(10, f.length() - 4));
			int fill = Integer.parseInt(plain.substring(8, 10), 16);
			String data = plain.substring(10, 10 + 2 * (Integer.parseInt(plain.substring(6, 8), 16) - 1 - fill));
			String ok = "01";
			switch (plain.substring(0, 4)) {
				case "2701":
					return frame(KEY, "10", "6701", "010110" + RAND);
				case "2702":
					return frame(KEY, "10", "6702", data.equals(sealed(RAND)) ? "01" : "00");
				case "2205":
					return frame(RAND, "30", "6205", "010110" + Hex.bytesToHex("V2.0".getBytes()));
				case "2703":
					return frame(RAND, "30", "6703", "010110" + FIRM);
				case "2704":
					return frame(RAND, "30", "6704", data.equals(sealed(FIRM)) ? "01" : "00");
				case "3401":
					header = data.substring(4);
					return frame(RAND, "30", "7401", ok);
				case "3601":
					blocks.put(Integer.parseInt(data.substring(0, 8), 16), data.substring(12));
					return frame(RAND, "30", "7601", ok);
				case "3701":
					return frame(RAND, "30", "7701", ok);
				case "3721":
					return frame(RAND, "30", "7721", ok);
				default:
					return null;
			}
		}
	}

	/** The firmware screen's tips: its text that begins with the first step. */
	static String tips(View v) {
		if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(Lang.get("lang.device.firmware.step_version"))) {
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
	@Test(timeout = 60000)
	public void firmwareUpdateSendsThePickedFile() throws Exception {
		ble.dev.set("dtype", "CY201");
		ble.dev.set("btkey", Cy02Device.KEY);
		BleCY02.btmode = 0;
		BleCY02.btfmode = 11;
		BleCY02.btencode = true;
		MyApplication.getInstance().checkThread(); // the app's tick runs the driver's steps
		Cy02Device cy = new Cy02Device();
		ble.connect(cy);
		assertTrue("the session key is agreed", StartJobTest.await(BLESend::isValid));

		// the screen goes to the push layer, which the main screen's layout holds
		act._push = new MyRelativeLayout(act);
		act.setContentView(act._push);
		TreeJson.parse(UtilsApp.gsAppCfg().node("widget.form.firm"), "{\"width\":360,\"height\":640}");
		BleDeviceJobsTest.fire("actions.test.firm", "{\"a\":{\"type\":\"xjbleupd\",\"widget\":\"widget.form.firm\"}}");
		idle();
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
		// the user reads it before tapping Update: a version query still on its way is answered
		Thread.sleep(1000);
		idle();

		StartJobTest.shown(root, Button.class, Lang.get("lang.device.firmware.update")).performClick();
		String done = Lang.get("lang.device.firmware.step_firmres_suc");
		assertTrue("the update ends", StartJobTest.await(() -> BleCY02.btfmode == 11 && tips(root).endsWith(done)));
		String hex = Hex.bytesToHex(image).toUpperCase();
		assertEquals(hex.substring(0, 64), cy.header);
		assertEquals(hex.substring(64), String.join("", cy.blocks.values()));
		assertEquals(128, (int) cy.blocks.lastKey());
	}
}
