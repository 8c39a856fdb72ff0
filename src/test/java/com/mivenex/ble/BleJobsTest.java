package com.mivenex.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.OtherService;
import com.mivenex.export.UtilsVar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The BLE jobs: the family protocols (frames, checksums, replies) and a command from BLESend
 * through a driver and the GATT link to a device and back into the device's status.
 */
@RunWith(RobolectricTestRunner.class)
public class BleJobsTest {
	static final String TID = "T5TD501";
	static final String MAC = "C0:11:22:33:44:55";
	TreeNode dev;
	OtherService srv;

	@Before
	public void setUp() {
		UtilsApp.gsRuntime().set("uid", "U5");
		UtilsApp.gsRuntime().set("ssk", "S5");
		UtilsField.setLogin(1);
		UtilsApp.getDevices().clear();
		dev = UtilsApp.getDevices().node("[0001]");
		dev.set("tid", TID);
		dev.set("dtype", "TD501");
		dev.set("btkey", "654321");
		// a paying user's device: its service runs another 30 days
		dev.set("expire_date", System.currentTimeMillis() / 1000 + 30 * 86400);
		UtilsApp.getCfg().set("tid", TID);
		BleTD05.btmode = 0;
		BleAT.btmode = 0;
		BleBt05.btmode = 0;
		BleAT.gsSequence = 0;
	}

	@After
	public void tearDown() {
		// logged out, the next test's Application starts with no Bluetooth work pending
		UtilsField.setLogin(0);
		BluetoothLeService._me = null;
		UtilsApp.gsBtCtrl().mBluetoothLeService = null;
		UtilsApp.gsBtCtrl().mGattCharacteristicWrite = null;
		BluetoothControl.UUID_SERVICE = null;
	}

	/** Runs the main looper (in short steps, well below the app's 3 s BLE start) until c holds. */
	interface Cond {
		boolean ok();
	}

	static void await(Cond c) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!c.ok() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(10);
		}
	}

	/**
	 * The device side of BleTD05, as its parser reads a reply: FF 55, a length byte L = body
	 * bytes + 2 (the parser takes 4 + L bytes: FF 55, L, type, body, two closing bytes), the type
	 * the driver waits for (BleTD05.getCmd: 01 is answered by 02, 05 by 06, the others by
	 * themselves), the body, then the sum of the bytes after FF 55 and 00 as the driver closes
	 * its own frames (the parser reads neither).
	 * The body echoes the written one: its first byte is the state (00 locked, 01 unlocked).
	 */
	static String td05Reply(String frame) {
		if (!frame.startsWith("FF55")) {
			return null;
		}
		int len = Integer.parseInt(frame.substring(4, 6), 16) - 4;
		String type = frame.substring(6, 8);
		String body = frame.substring(8, 8 + 2 * len);
		String rtype = type.equals("01") ? "02" : type.equals("05") ? "06" : type;
		String rsp = String.format("FF55%02X%s%s", body.length() / 2 + 2, rtype, body);
		return String.format("%s%02X00", rsp, GattDeviceStandIn.sum(rsp.substring(4)));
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

	/** Opens the app's link (BluetoothLeService on the app's service) to the stand-in device. */
	GattDeviceStandIn connect(GattDeviceStandIn.Responder responder) throws InterruptedException {
		GattDeviceStandIn device = new GattDeviceStandIn(MAC, responder);
		srv = Robolectric.setupService(OtherService.class);
		new BluetoothLeService(srv);
		BluetoothControl.UUID_SERVICE = null;
		UtilsApp.gsBtCtrl().mGattCharacteristicWrite = null;
		UtilsVar.setBTMac(TID, MAC);
		BluetoothControl.connect();
		assertTrue(device.accept());
		await(BLESend::isValid);
		return device;
	}

	/** Lock and unlock as the app sends them, from BLESend to the device and into its status. */
	@Test(timeout = 30000)
	public void lockAndUnlockReachTheDeviceAndItsStatus() throws Exception {
		GattDeviceStandIn device = connect(BleJobsTest::td05Reply);
		assertTrue("the link authenticates (frame 30 answered)", BLESend.isValid());
		assertEquals("1", dev.get("btol"));

		// a frame that BluetoothControl.sendCfg deferred (sends within 60 ms of each other) may
		// reach the device after the command: the command's frame is among those written after it
		int n = device.written.size();
		BLESend.sendCmd(request("303110"));
		await(() -> dev.get("lloc.lockst").equals("1"));
		assertEquals("1", dev.get("lloc.lockst"));
		assertTrue(writtenSince(device, n, "FF550701000000"));

		n = device.written.size();
		BLESend.sendCmd(request("303115"));
		await(() -> dev.get("lloc.lockst").equals("0"));
		assertEquals("0", dev.get("lloc.lockst"));
		assertTrue(writtenSince(device, n, "FF550701010000"));
	}

	static boolean writtenSince(GattDeviceStandIn device, int n, String prefix) {
		return device.written.subList(n, device.written.size()).stream().anyMatch(f -> f.startsWith(prefix));
	}

	/**
	 * The device side of BleBt05: 20-byte frames FF, 11 (sealed with the device key) or 12
	 * (sealed with the session key), the type, a 16-byte AES block (sequence + 15 bytes) and the
	 * byte sum of the plain frame. It answers the key request 33 with a session key (the block's
	 * sequence byte and 15 bytes the device picks, as BleBt05 reads btrand) and echoes a command's
	 * type with its sequence.
	 */
	static class Bt05Device implements GattDeviceStandIn.Responder {
		static final String KEY = "00112233445566778899AABBCCDDEEFF";
		String session = "";

		static String aes(int mode, String key, String hex) {
			try {
				Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
				c.init(mode, new SecretKeySpec(GattDeviceStandIn.bytes(key), "AES"));
				return GattDeviceStandIn.hex(c.doFinal(GattDeviceStandIn.bytes(hex)));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		static String frame(String head, String type, String key, String block) {
			return head + type + aes(Cipher.ENCRYPT_MODE, key, block)
					+ String.format("%02X", GattDeviceStandIn.sum(head + type + block));
		}

		@Override
		public String reply(String f) {
			if (f.length() != 40 || !f.startsWith("FF1")) {
				return null;
			}
			String type = f.substring(4, 6);
			String plain = aes(Cipher.DECRYPT_MODE, f.startsWith("FF11") ? KEY : session, f.substring(6, 38));
			String seq = plain.substring(0, 2);
			if (type.equals("33")) {
				session = seq + "0102030405060708090A0B0C0D0E0F";
				return frame("FF11", "33", KEY, session);
			}
			return frame("FF12", type, session, seq + "000000000000000000000000000000");
		}
	}

	/**
	 * Shake to lock: OtherService's broadcast reaches BluetoothControl's receiver (registered as
	 * the app's BLE start does), BLESend.Shake has the driver lock the unlocked device.
	 */
	@Test(timeout = 30000)
	public void shakeLocksTheDevice() throws Exception {
		dev.set("dtype", "BT501");
		dev.set("btkey", Bt05Device.KEY);
		dev.set("lloc.lockst", "0");
		UtilsApp.gsRuntime().set("config.setting.bleshake", "1");
		Bt05Device bt = new Bt05Device();
		GattDeviceStandIn device = connect(bt);
		assertTrue("the session key is agreed (frame 33 answered)", BLESend.isValid());
		BluetoothControl.registerReceiver(RuntimeEnvironment.getApplication());
		int n = device.written.size();

		srv.sendShareLock();
		await(() -> device.written.size() > n);
		assertEquals("1", dev.get("lloc.lockst"));
		String f = device.written.get(n);
		assertEquals("FF1212", f.substring(0, 6));
		// the lock command (BleBt05.getCmd 303110), sealed with the session key
		assertEquals("00010000", Bt05Device.aes(Cipher.DECRYPT_MODE, bt.session, f.substring(6, 38)).substring(2, 10));
		// the session key seals this link only: the device's own key stays for the next link
		assertEquals(Bt05Device.KEY, dev.get("btkey"));
		BluetoothControl.unregisterReceiver(RuntimeEnvironment.getApplication());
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
