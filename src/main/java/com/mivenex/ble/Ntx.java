package com.mivenex.ble;

import com.mivenex.Utils.Hex;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Payload encoding of BleNx01's module commands, keyed by the bought module's C6 value (hex): the
 * 8-byte value is one Triple DES block (ECB, no padding); a C6 of 8 or 16 bytes is repeated to the
 * 24-byte key (K1 K1 K1 or K1 K2 K1). Gives "" when C6 makes no key.
 */
public class Ntx {
    public Ntx() {
    }

    public String NtxEncode(String c6, String value) {
        try {
            byte[] k = Hex.hex2byte(c6);
            byte[] key = new byte[24];
            for (int i = 0; i < key.length; i++) key[i] = k[i % k.length];
            Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
            return Hex.bytesToHex(c.doFinal(Hex.hex2byte(value)));
        } catch (Exception e) {
            return "";
        }
    }
}
