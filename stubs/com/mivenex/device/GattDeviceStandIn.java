/*
 * Stand-in for a BLE device: a car's BLE module, an OBD dongle or an anion purifier. It has an
 * address, the name it advertises and a device code (the family of BLESend's drivers: 25 TD05,
 * 35/48 Bt05 and LK01, 40 CY02, 46 Nx01, 47 the OBD dongle, AN the purifier's BleOFAN_MOD, KD KD01),
 * and offers service FFE0 with FFE1 (write + notify, the drivers' frames), FFE2 (ctrl) and FFE3 (write, the
 * frames of the second links). Every frame the app writes to FFE1 or FFE3 is answered the way the
 * family's driver reads a reply, as a notification of FFE1. Whoever stands for the phone's radio
 * (the start host, a test) hands its name and address to the app's scan and, when the app opens a
 * GATT link to its address, joins the app's callback with link().
 */
package com.mivenex.device;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class GattDeviceStandIn {

	/** The device's side of a driver's protocol: the reply to one written frame (notifications apart by a space), or null. */
	public interface Responder {
		String reply(String frame);
	}

	public static final UUID SERVICE = UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB");
	static final UUID DATA = UUID.fromString("0000FFE1-0000-1000-8000-00805F9B34FB");
	static final UUID CTRL = UUID.fromString("0000FFE2-0000-1000-8000-00805F9B34FB");
	static final UUID WRITE = UUID.fromString("0000FFE3-0000-1000-8000-00805F9B34FB");

	public final String address;
	public final String name;
	public final List<String> written = Collections.synchronizedList(new ArrayList<>());
	public final Responder responder;
	public final BluetoothGattService service;
	final BluetoothGattCharacteristic _data;
	public BluetoothGatt gatt;
	public BluetoothGattCallback app;
	/** The signal strength (dBm) at which the phone hears the device, and the device the phone. */
	public int rssi = -50;

	/** A device of the family code; key is the device's own key (the server's btkey) where its family has one. */
	public GattDeviceStandIn(String address, String name, String code, String key) {
		this(address, name, code.equals("25") ? f -> f.startsWith("FF550A30") && !f.substring(8, 20).equals(hex(key.getBytes()))
				? null : td05(f) : code.equals("35") || code.equals("48")
				? new Bt05(key) : code.equals("40") ? new Cy02(key) : code.equals("47") ? new Obd()
				: code.equals("AN") ? new Anion() : code.equals("46") ? new Nx01(key) : code.equals("KD") ? new Kd01(key) : f -> null);
		if (responder instanceof Kd01) {
			((Kd01) responder).device = this;
		}
	}

	public GattDeviceStandIn(String address, String name, Responder responder) {
		this.address = address;
		this.name = name;
		this.responder = responder;
		service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		_data = new BluetoothGattCharacteristic(DATA, BluetoothGattCharacteristic.PROPERTY_WRITE
				| BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
		service.addCharacteristic(_data);
		service.addCharacteristic(new BluetoothGattCharacteristic(CTRL, BluetoothGattCharacteristic.PROPERTY_WRITE,
				BluetoothGattCharacteristic.PERMISSION_WRITE));
		service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
				BluetoothGattCharacteristic.PERMISSION_WRITE));
	}

	/** The callback that stands between the app's link (gatt, its callback app) and this device. */
	public BluetoothGattCallback link(BluetoothGatt gatt, BluetoothGattCallback app) {
		this.gatt = gatt;
		this.app = app;
		return new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				app.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				app.onServicesDiscovered(g, status);
			}

			@Override
			public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
				app.onReadRemoteRssi(g, rssi, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
				app.onCharacteristicWrite(g, ch, status);
				if (!ch.getUuid().equals(DATA) && !ch.getUuid().equals(WRITE)) {
					return;
				}
				String frame = hex(ch.getValue());
				written.add(frame);
				String rsp = responder.reply(frame);
				for (String part : rsp == null ? new String[0] : rsp.split(" ")) {
					notifyData(part);
				}
			}
		};
	}

	/** Sends one notification of FFE1 (hex text) to the app. */
	public void notifyData(String rsp) {
		_data.setValue(bytes(rsp));
		app.onCharacteristicChanged(gatt, _data);
	}

	public static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02X", x & 0xFF));
		}
		return sb.toString();
	}

	/** The sum of the bytes (hex text), modulo 256: the checksum the drivers' frames close with. */
	public static int sum(String hex) {
		int sum = 0;
		for (byte b : bytes(hex)) {
			sum += b & 0xFF;
		}
		return sum % 256;
	}

	public static byte[] bytes(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	public static String aes(int mode, String key, String hex) {
		try {
			Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
			c.init(mode, new SecretKeySpec(bytes(key), "AES"));
			return hex(c.doFinal(bytes(hex)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * TD05, as its parser reads a reply: FF 55, a length byte L = body bytes + 2, the type the
	 * driver waits for (01 is answered by 02, 05 by 06, the others by themselves), the body, the sum
	 * of the bytes after FF 55, and 00. The body echoes the written one: its first byte is the state
	 * (00 locked, 01 unlocked). A device of the data leaves a password check (30) unanswered unless
	 * it carries the device's key.
	 */
	public static String td05(String frame) {
		if (!frame.startsWith("FF55")) {
			return null;
		}
		int len = Integer.parseInt(frame.substring(4, 6), 16) - 4;
		String type = frame.substring(6, 8);
		String body = frame.substring(8, 8 + 2 * len);
		String rtype = type.equals("01") ? "02" : type.equals("05") ? "06" : type;
		String rsp = String.format("FF55%02X%s%s", body.length() / 2 + 2, rtype, body);
		return String.format("%s%02X00", rsp, sum(rsp.substring(4)));
	}

	/**
	 * Bt05 (and LK01, which speaks it): 20-byte frames FF, 11 (sealed with the device key) or 12
	 * (sealed with the session key), the type, a 16-byte AES block (sequence + 15 bytes) and the
	 * byte sum of the plain frame. The key request 33 is answered with a session key (the block's
	 * sequence byte and 15 bytes of the device's); a command's type is echoed with its sequence,
	 * and the device then tells its status (type 69: bit 20 of byte 3 locked), after an unlock
	 * (block byte 1 = 01) or a lock (byte 2 = 01).
	 */
	public static class Bt05 implements Responder {
		final String key;
		public String session = "";
		boolean locked = true;

		public Bt05(String key) {
			this.key = key;
		}

		static String frame(String head, String type, String key, String block) {
			return head + type + aes(Cipher.ENCRYPT_MODE, key, block) + String.format("%02X", sum(head + type + block));
		}

		@Override
		public String reply(String f) {
			if (f.length() != 40 || !f.startsWith("FF1")) {
				return null;
			}
			String type = f.substring(4, 6);
			String plain = aes(Cipher.DECRYPT_MODE, f.startsWith("FF11") ? key : session, f.substring(6, 38));
			String seq = plain.substring(0, 2);
			if (type.equals("33")) {
				session = seq + "0102030405060708090A0B0C0D0E0F";
				return frame("FF11", "33", key, session);
			}
			locked = plain.substring(4, 6).equals("01") || (locked && !plain.substring(2, 4).equals("01"));
			return frame("FF12", type, session, seq + "000000000000000000000000000000") + " "
					+ frame("FF12", "69", session, seq + "000000" + (locked ? "20" : "00") + "0000FFFFFFFFFFFFFF0000");
		}
	}

	/**
	 * CY02: FF 55, L, 30, the key in use (10 the device's, 30 the session's, 20 the update's), an
	 * AES run of type, id, sequence, length, fill, data, fill bytes and their sum, then the byte sum
	 * and 00; the app writes it in 20-byte parts. The device hands out a random of its own for the
	 * session (27 01/02) and for the update (27 03/04), tells its version (22 05; V2.0 until an
	 * update) and answers the update's steps (34 header, 36 blocks at their offset) with 01, keeping
	 * the header and blocks; the check (37 01) with 01 when the blocks follow each other from offset
	 * 0, else 00, and the update (37 21) likewise, then taking the header's version (its bytes 4 to
	 * 20, less the 00 fill); a header shorter than a file's head and version (20 bytes) is refused
	 * (00). Its answers are sealed with the session key.
	 */
	public static class Cy02 implements Responder {
		static final String RAND = "A0A1A2A3A4A5A6A7A8A9AAABACADAEAF";
		static final String FIRM = "B0B1B2B3B4B5B6B7B8B9BABBBCBDBEBF";
		final String key;
		String in = "";
		String version = hex("V2.0".getBytes());
		public String header = "";
		public final TreeMap<Integer, String> blocks = new TreeMap<>();

		public Cy02(String key) {
			this.key = key;
		}

		static String frame(String key, String head, String cmd, String data) {
			int len = data.length() / 2;
			int fill = (16 - (len + 6) % 16) % 16;
			String plain = String.format("%s00%02X%02X%s%s", cmd, len + fill + 1, fill, data, "00".repeat(fill));
			String sealed = aes(Cipher.ENCRYPT_MODE, key, plain + String.format("%02X", sum(plain)));
			String body = String.format("%02X30%s%s", len + fill + 9, head, sealed);
			return String.format("FF55%s%02X00", body, sum(body));
		}

		String sealed(String rand) {
			return "0110" + aes(Cipher.ENCRYPT_MODE, key, rand);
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
			String plain = aes(Cipher.DECRYPT_MODE, head.equals("10") ? key : head.equals("20") ? FIRM : RAND,
					f.substring(10, f.length() - 4));
			int fill = Integer.parseInt(plain.substring(8, 10), 16);
			String data = plain.substring(10, 10 + 2 * (Integer.parseInt(plain.substring(6, 8), 16) - 1 - fill));
			switch (plain.substring(0, 4)) {
				case "2701":
					return frame(key, "10", "6701", "010110" + RAND);
				case "2702":
					return frame(key, "10", "6702", data.equals(sealed(RAND)) ? "01" : "00");
				case "2205":
					return frame(RAND, "30", "6205", "010110" + version);
				case "2703":
					return frame(RAND, "30", "6703", "010110" + FIRM);
				case "2704":
					return frame(RAND, "30", "6704", data.equals(sealed(FIRM)) ? "01" : "00");
				case "3401":
					header = data.substring(4);
					return frame(RAND, "30", "7401", header.length() < 40 ? "00" : "01");
				case "3601":
					blocks.put(Integer.parseInt(data.substring(0, 8), 16), data.substring(12));
					return frame(RAND, "30", "7601", "01");
				case "3701":
				case "3721":
					int end = 0;
					for (java.util.Map.Entry<Integer, String> b : blocks.entrySet()) {
						end = b.getKey() == end ? end + b.getValue().length() / 2 : -1;
					}
					if (end > 0 && plain.startsWith("3721")) {
						version = header.substring(8, 40).replaceAll("(00)+$", "");
					}
					return frame(RAND, "30", "77" + plain.substring(2, 4), end > 0 ? "01" : "00");
				default:
					return null;
			}
		}
	}

	/**
	 * KD01: 55 AA 2E, the type 10, a length L (2 bytes; the frame is L + 7 bytes), the command, 02,
	 * then the check's password (04: 3 bytes, the key's first six digits) or the session key the
	 * check handed out and the command's data, and a CRC-8 of the bytes after 55 AA 2E. It answers
	 * with the command, a result (00 done) and its data: the check with a session key, or 01 for a
	 * wrong password; 05 (the password in use, then a new one; no session key) with 00; 25 01
	 * (report the signal) with 30 and the signal it hears; 36 with the unlock and lock levels it
	 * holds, which 2B sets; 0A (control: 01 unlock, 02 lock, which it keeps) with the command's
	 * byte; 2D (status) with 02 locked or 01 unlocked; 09 with its parameters (00, a read: 19
	 * bytes, the firmware 02010003 in the last four) or 01 (a write). A frame without the session
	 * key goes unanswered.
	 */
	public static class Kd01 implements Responder {
		static final String SESSION = "5A6B7C8D";
		String paswd;
		GattDeviceStandIn device;
		String levels = "3A41";
		boolean valid;
		boolean locked = true;

		public Kd01(String key) {
			paswd = (key.replaceAll("[^0-9]", "") + "000000").substring(0, 6);
		}

		static String frame(String cmd, String result, String data) {
			String f = String.format("55AA2E10%04X%s%s%s", data.length() / 2 + 2, cmd, result, data);
			return String.format("%s%02X", f, com.mivenex.ble.CRC8.calcCrc8(bytes(f), 3, f.length() / 2 - 3));
		}

		@Override
		public String reply(String f) {
			if (!f.startsWith("55AA2E10") || f.length() < 18) {
				return null;
			}
			String cmd = f.substring(12, 14);
			String data = f.substring(16, f.length() - 2);
			if (cmd.equals("04")) {
				valid = data.equals(paswd);
				return frame("04", valid ? "00" : "01", valid ? SESSION : "");
			}
			if (cmd.equals("05") && valid && data.startsWith(paswd)) {
				paswd = data.substring(6);
				return frame("05", "00", "");
			}
			if (!valid || !data.startsWith(SESSION)) {
				return null;
			}
			data = data.substring(SESSION.length());
			switch (cmd) {
				case "25":
					return data.equals("01") ? frame("30", String.format("%02X", -device.rssi), "") : null;
				case "36":
					return frame("36", "00", "0000" + levels);
				case "2B":
					levels = data;
					return frame("2B", "00", "");
				case "0A":
					locked = data.equals("02") || (locked && !data.equals("01"));
					return frame("0A", "00", data);
				case "2D":
					return frame("2D", "00", locked ? "02" : "01");
				case "09":
					return frame("09", "00", data.startsWith("00") ? "00000200010000000000000000000002010003" : "01");
				default:
					return null;
			}
		}
	}

	/**
	 * The OBD dongle (BleObdCyw): a command in text ended by CR, answered in hex text ended by its
	 * prompt: 60 km/h (41 0D), 1726 rpm (41 0C), 50 degrees (41 05), 12345.6 km (41 A6); 03 lists
	 * its fault P0133 until 04 clears it (44).
	 */
	public static class Obd implements Responder {
		boolean fault = true;

		@Override
		public String reply(String frame) {
			String rsp;
			switch (new String(bytes(frame)).trim()) {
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
			return hex((rsp + "\r\r>").getBytes());
		}
	}

	/**
	 * The purifier, as BleOFAN_MOD's parser reads a frame: A5, sequence, length L (the frame is
	 * L + 4 bytes), type, L - 1 payload bytes, the sum of the bytes after A5. A command (type 60)
	 * 08 turns its fan on, 09 off; it answers each command with its status: byte 0 bit 0 fan on,
	 * bit 1 level 4; byte 1 bit 0 filter level 4; bytes 2-3 the idle and work times.
	 */
	public static class Anion implements Responder {
		boolean fan;

		@Override
		public String reply(String frame) {
			if (!frame.startsWith("A5") || !frame.substring(6, 8).equals("60")) {
				return null;
			}
			String cmd = frame.substring(8, 10);
			fan = cmd.equals("08") || (fan && !cmd.equals("09"));
			String rsp = "A5" + frame.substring(2, 4) + "0560" + (fan ? "03" : "00") + "013214";
			return String.format("%s%02X", rsp, sum(rsp.substring(2)));
		}
	}

	/**
	 * Nx01, as BleNx01 writes and parses: 20-byte frames FF 14 03, mode (00 plain; 11: the 8-byte
	 * value is sealed with the module's C6, Triple DES as Ntx), sequence, the module's serial (5
	 * bytes), the command, the value and the byte sum. The valid (B0) and get-rand (B2) steps are
	 * acknowledged (B1 and the step); a 21 to its serial whose value opens with 21 sets the lock
	 * (byte 1: 59 unlocked, 4E locked) and is answered B1 21 59, followed by its status (mode 01,
	 * type 01: byte 2 bit 20 locked); any other frame, or a wrong serial, key or sum, is answered
	 * B1 with the command and 4E. Its key is the module's serial (10 hex digits) followed by C6.
	 */
	public static class Nx01 implements Responder {
		final String serial;
		final String c6;
		boolean locked = true;

		public Nx01(String key) {
			serial = key.substring(0, Math.min(10, key.length()));
			c6 = key.substring(serial.length());
		}

		static String frame(String seq, String mode, String type, String body) {
			String f = "FF140300" + seq + mode + "00000000" + type + body;
			return String.format("%s%02X", f, sum(f));
		}

		@Override
		public String reply(String f) {
			if (f.length() != 40 || !f.startsWith("FF1403")) {
				return null;
			}
			String seq = f.substring(8, 10);
			String cmd = f.substring(20, 22);
			String value = f.substring(22, 38);
			if (f.startsWith("FF140311")) {
				byte[] k = bytes(c6);
				byte[] key = new byte[24];
				for (int i = 0; i < key.length && k.length > 0; i++) key[i] = k[i % k.length];
				try {
					Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
					c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DESede"));
					value = hex(c.doFinal(bytes(value)));
				} catch (Exception e) {
					value = "";
				}
			}
			boolean ok = sum(f.substring(0, 38)) == Integer.parseInt(f.substring(38), 16);
			if (ok && (cmd.equals("B0") || cmd.equals("B2"))) {
				return frame(seq, "00", "B1", cmd + "59000000000000");
			}
			if (!ok || !cmd.equals("21") || !f.substring(10, 20).equals(serial) || !value.startsWith("21")) {
				return frame(seq, "00", "B1", cmd + "4E000000000000");
			}
			locked = value.startsWith("214E") || (locked && !value.startsWith("2159"));
			return frame(seq, "00", "B1", "2159000000000000") + " "
					+ frame(seq, "01", "01", "000000" + (locked ? "20" : "00") + "00000000");
		}
	}
}
