package com.mivenex.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.mivenex.Cmd.ActionJobsTest;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.backend.StandInBackend;
import com.mivenex.device.GattDeviceStandIn;
import com.mivenex.start.StartApp;
import com.mivenex.export.OtherService;
import com.mivenex.start.StartJobTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

import javax.crypto.Cipher;

/**
 * The BLE jobs: the family protocols (frames, checksums, replies) and a command from BLESend
 * through a driver and the GATT link to a device and back into the device's status.
 */
@RunWith(RobolectricTestRunner.class)
public class BleJobsTest {
	static final String TID = "T5TD501";
	static final String MAC = "C0:11:22:33:44:55";
	static final String KEY = "00112233445566778899AABBCCDDEEFF";
	TreeNode dev;

	@Before
	public void setUp() throws Exception {
		offline();
		device();
	}

	/** The app's server on this machine's free ports, out of reach: the BLE jobs work without it. */
	static void offline() throws Exception {
		new StartJobTest().setUp();
		StandInBackend.stop();
	}

	/** The signed-in user's current device, a TD05 at MAC. */
	void device() {
		UtilsApp.gsRuntime().set("uid", "U5");
		UtilsApp.gsRuntime().set("ssk", "S5");
		UtilsField.setLogin(1);
		UtilsApp.getDevices().clear();
		dev = UtilsApp.getDevices().node("[0001]");
		dev.set("tid", TID);
		dev.set("dtype", "TD501");
		dev.set("btkey", "654321");
		dev.set("ble_mac", MAC);
		// a paying user's device: its service runs another 30 days
		dev.set("expire_date", System.currentTimeMillis() / 1000 + 30 * 86400);
		UtilsApp.getCfg().set("tid", TID);
		BleTD05.btmode = 0;
		BleAT.btmode = 0;
		BleBt05.btmode = 0;
		BleAT.gsSequence = 0;
	}

	@After
	public void tearDown() throws Exception {
		new StartJobTest().tearDown(); // the app's tick thread and beacon scanner stop here
		if (ConfigActivity.topActivity() != null) ConfigActivity.topActivity().popAllController(); // the shared screen stack
		// logged out, the next test's Application starts with no Bluetooth work pending
		UtilsField.setLogin(0);
		UtilsField.setBtOffline(0); // a scan screen leaves the app offline (a static flag)
		BluetoothLeService._me = null;
		UtilsApp.gsBtCtrl().mBluetoothLeService = null;
		UtilsApp.gsBtCtrl().mGattCharacteristicWrite = null;
		BluetoothControl.UUID_SERVICE = null;
	}

	CmdRequest request(String trcd) {
		CmdRequest cr = new CmdRequest();
		cr._keys = new TreeNode();
		cr._trcd = trcd;
		cr._slot = -1;
		cr._mode = 1;
		cr._timeout = 5000;
		cr._expire = System.currentTimeMillis() + cr._timeout;
		return cr;
	}

	/**
	 * A device in reach at MAC: the app's BLE start (3 s after the start) starts its service
	 * (BleService), its scan hears the device twice and opens the link, which the device accepts.
	 */
	GattDeviceStandIn connect(GattDeviceStandIn.Responder responder) throws InterruptedException {
		GattDeviceStandIn device = link(responder);
		StartJobTest.await(BLESend::isValid);
		return device;
	}

	/** The device in reach at MAC and the link the app opens to it (the driver's check may still be unanswered). */
	GattDeviceStandIn link(GattDeviceStandIn.Responder responder) throws InterruptedException {
		GattDeviceStandIn device = new GattDeviceStandIn(MAC, "JB-" + TID, responder);
		StartApp.radioOn();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		StartApp.startServices();
		// the app opens its link once the scan has heard the device
		assertTrue(StartJobTest.await(() -> {
			StartApp.advertise(device);
			return StartApp.accept(device);
		}));
		return device;
	}

	/** Fires a config action (its path) as a tap does; its end comes to the returned delegate. */
	public static ActionJobsTest.End fire(String path) {
		ActionJobsTest.End end = new ActionJobsTest.End();
		CmdHelper.ctrlAction(null, path, end, -1, "");
		return end;
	}

	/** Lock and unlock of the BLE page (cmdbt), through the driver to the device and into its status. */
	@Test(timeout = 300000)
	public void lockAndUnlockReachTheDeviceAndItsStatus() throws Exception {
		GattDeviceStandIn device = connect(GattDeviceStandIn::td05);
		assertTrue("the link authenticates (frame 30 answered)", BLESend.isValid());
		assertEquals("1", dev.get("btol"));

		// a frame that BluetoothControl.sendCfg deferred (sends within 60 ms of each other) may
		// reach the device after the command: the command's frame is among those written after it
		int n = device.written.size();
		fire("actions.ble.lock");
		StartJobTest.await(() -> dev.get("lloc.lockst").equals("1"));
		assertEquals("1", dev.get("lloc.lockst"));
		assertTrue(writtenSince(device, n, "FF550701000000"));

		n = device.written.size();
		fire("actions.ble.unlock");
		StartJobTest.await(() -> dev.get("lloc.lockst").equals("0"));
		assertEquals("0", dev.get("lloc.lockst"));
		assertTrue(writtenSince(device, n, "FF550701010000"));
	}

	/** Nx01's lock and unlock carry their value sealed with the module's C6; the device opens it and tells its status. */
	@Test(timeout = 300000)
	public void nxLockAndUnlockAreSealedWithTheModulesKey() throws Exception {
		dev.set("dtype", "NX101");
		dev.set("module.01.serial", "4E58000061");
		dev.set("module.01.C6", KEY);
		dev.set("lloc.tid", TID); // as the server's status gives it
		BleNx01.btmode = 0;
		connect(new GattDeviceStandIn.Nx01("4E58000061" + KEY));
		fire("actions.ble.unlock");
		assertTrue(StartJobTest.await(() -> dev.get("lloc.lockst").equals("0")));
		fire("actions.ble.lock");
		assertTrue(StartJobTest.await(() -> dev.get("lloc.lockst").equals("1")));
	}

	/** KD01's unlock and lock (control frame 0A, with the session key): the device answers with the command's byte, which the driver takes into the status. */
	@Test(timeout = 300000)
	public void kdLockAndUnlockReachTheDeviceAndItsStatus() throws Exception {
		dev.set("dtype", "BLKD01");
		dev.set("btkey", "000000");
		BleKD01.btmode = 0;
		connect(new GattDeviceStandIn(MAC, "", "KD", "000000").responder);
		fire("actions.ble.unlock");
		assertTrue(StartJobTest.await(() -> dev.get("lloc.lockst").equals("0")));
		fire("actions.ble.lock");
		assertTrue(StartJobTest.await(() -> dev.get("lloc.lockst").equals("1")));
	}

	static boolean writtenSince(GattDeviceStandIn device, int n, String prefix) {
		return device.written.subList(n, device.written.size()).stream().anyMatch(f -> f.startsWith(prefix));
	}

	/**
	 * Shake to lock: OtherService's broadcast reaches BluetoothControl's receiver (registered by
	 * the app's BLE start), BLESend.Shake has the driver lock the unlocked device.
	 */
	@Test(timeout = 300000)
	public void shakeLocksTheDevice() throws Exception {
		dev.set("dtype", "BT501");
		dev.set("btkey", KEY);
		dev.set("lloc.lockst", "0");
		UtilsApp.gsRuntime().set("config.setting.bleshake", "1");
		GattDeviceStandIn.Bt05 bt = new GattDeviceStandIn.Bt05(KEY);
		GattDeviceStandIn device = connect(bt);
		assertTrue("the session key is agreed (frame 33 answered)", BLESend.isValid());
		int n = device.written.size();

		Robolectric.setupService(OtherService.class).sendShareLock();
		StartJobTest.await(() -> device.written.size() > n);
		assertEquals("1", dev.get("lloc.lockst"));
		String f = device.written.get(n);
		assertEquals("FF1212", f.substring(0, 6));
		// the lock command (BleBt05.getCmd 303110), sealed with the session key
		assertEquals("00010000", GattDeviceStandIn.aes(Cipher.DECRYPT_MODE, bt.session, f.substring(6, 38)).substring(2, 10));
		// the session key seals this link only: the device's own key stays for the next link
		assertEquals(KEY, dev.get("btkey"));
	}

	/** The shake service, once stopped, no longer listens to the accelerometer. */
	@Test
	public void aStoppedShakeServiceStopsListening() {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ServiceController<OtherService> svc = Robolectric.buildService(OtherService.class).create().startCommand(0, 1);
		assertEquals(1, shadowOf(sm).getListeners().size());
		svc.destroy();
		assertTrue(shadowOf(sm).getListeners().isEmpty());
	}

	/**
	 * TD family frames: FF 55, length, type, body, CRC-16 (CCITT polynomial, keyed start value,
	 * low byte first), the byte sum after FF 55, 00.
	 */
	@Test
	public void tdFrameCarriesCrcAndSum() {
		BleTD05 td = new BleTD05();
		assertEquals(0x29B1, td.do_crc_16("123456789".toCharArray(), 0xFFFF));
		assertEquals(0x31C3, td.do_crc_16("123456789".toCharArray(), 0));
		BleTD05._crckey = 0x5AA5;
		String f = td.getCmd("01", "000000", true);
		assertEquals(22, f.length());
		assertTrue(f.startsWith("FF550701000000"));
		int crc = td.do_crc_16(Hex.hex2char("FF550701000000"), 0x5AA5);
		assertEquals(String.format("%02X%02X", crc & 0xFF, crc >> 8), f.substring(14, 18));
		assertEquals(String.format("%02X00", GattDeviceStandIn.sum(f.substring(4, 18))), f.substring(18));
	}

	/** A TD device that refuses a command answers with a result byte and its code: TE20 + code. */
	@Test
	public void tdRefusalGivesTheDeviceCode() {
		BleTD05 td = new BleTD05();
		td._req = request("303110");
		IBleCmd.BtMsg bm = new IBleCmd.BtMsg();
		bm.type = "02";
		bm.msg = "0000000105";
		assertEquals("TE2005", td.parserStatus(bm));
		bm.msg = "0000000005";
		assertEquals("000000", td.parserStatus(bm));
	}

	/** One notification that holds the device's status and then its lock reply: the reply answers the lock too. */
	@Test
	public void tdSecondFrameOfANotificationAnswersTheRequest() {
		BleTD05 td = new BleTD05();
		ActionJobsTest.End end = new ActionJobsTest.End();
		CmdRequest lock = request("303110");
		lock._slot = CmdHelper.getSlot(end, false);
		td._req = lock;
		td.getCmd(lock._trcd, lock._keys); // the lock's frame, as sendCmd sends it: the reply it waits for is 02
		String status = td.getCmd("8F", "0000000041A0", true);
		String reply = td.getCmd("02", "00", true); // state 00: locked
		td.onRecvice(status + reply);
		assertTrue("the lock is answered", end.rsp != null);
		assertEquals("000000", end.rsp.get("sys_head.ret_code"));
		assertEquals("", td.buf);
	}

	/**
	 * AT family: a plain frame is FF 00, command, sequence, a 15-byte body and the byte sum; the
	 * status reply (E7 A1 ...) answers a lock by its 4th body byte and an unlock by its 5th.
	 */
	@Test
	public void atFrameAndLockUnlockReply() {
		BleAT01 at = new BleAT01();
		assertEquals("FF003401" + "000000000000000000000000000000" + "34", at.getCmd("34", "", false));

		CmdRequest lock = request("303110");
		at._req = lock;
		at.onDataRecvice("E7A1" + "FFFFFF00FFFFFF");
		assertEquals("suc", lock._bleparm);

		CmdRequest unlock = request("303115");
		at._req = unlock;
		at.onDataRecvice("E7A1" + "FFFFFF00FFFFFF");
		assertEquals("", unlock._bleparm);
		at.onDataRecvice("E7A1" + "FFFFFFFF00FFFF");
		assertEquals("suc", unlock._bleparm);
	}
}
