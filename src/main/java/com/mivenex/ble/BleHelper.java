package com.mivenex.ble;

import com.mivenex.Utils.Hex;
import com.mivenex.Utils.SpUtil;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The block cipher of the BLE frames: AES-128 in ECB without padding, on hex text, with the key
 * the caller stored just before (SpUtil.setBtKey, 32 hex digits). Callers hand whole 16-byte
 * blocks (32 hex digits each). Returns "" when the key or the data do not fit.
 */
public class BleHelper {

	public static String bleenc(String hex) {
		return crypt(Cipher.ENCRYPT_MODE, hex);
	}

	public static String decrypt(String hex) {
		return crypt(Cipher.DECRYPT_MODE, hex);
	}

	private static String crypt(int mode, String hex) {
		try {
			byte[] key = Hex.hexStringToBytes(SpUtil.getInstance().getBtKey());
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(mode, new SecretKeySpec(key, "AES"));
			return Hex.bytesToHex(cipher.doFinal(Hex.hexStringToBytes(hex))).toUpperCase();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
