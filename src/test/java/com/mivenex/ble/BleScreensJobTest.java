package com.mivenex.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ConfigController;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.start.StartJobTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The BLE screens: scan and bind a device, learn the proximity levels from the link's RSSI. */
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
}
