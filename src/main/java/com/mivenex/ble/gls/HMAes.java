package com.mivenex.ble.gls;

import com.mivenex.Utils.Hex;
import com.mivenex.Utils.UtilsField;

/**
 * AES-128 (ECB, through HM_Aes_Driver) with the two keys of the HM link: key 1, the device key
 * (the stored BLE key, or the default key the drivers use when none is stored), before the link
 * is validated; key 2, the random the device sends, after. Data and results are hex frames; a
 * char holds one byte. HM_Aes_Driver keeps one key table, so each call sets its key first.
 */
public class HMAes {
    private static final String DEFAULT_KEY = "01020304050608090A0B0C0D0E0F0001";
    private static char[] _key2 = new char[16];

    private static char[] key1() {
        String k = UtilsField.btkey();
        return Hex.hex2char(k != null && k.length() >= 32 ? k.substring(0, 32) : DEFAULT_KEY);
    }

    /** The session key: the first 16 bytes of the device's random (zero-padded). */
    public static synchronized void AES_Chang_Key2(char[] rand) {
        char[] k = new char[16];
        System.arraycopy(rand, 0, k, 0, Math.min(16, rand.length));
        _key2 = k;
    }

    private static synchronized String run(char[] key, char[] data, int len, boolean encrypt) {
        HM_Aes_Driver.AES_Init(key);
        int n = data.length - data.length % len;
        char[] buf = new char[n];
        System.arraycopy(data, 0, buf, 0, n);
        for (int off = 0; off + 16 <= n; off += 16) {
            if (encrypt) HM_Aes_Driver.BlockEncrypt(buf, off);
            else HM_Aes_Driver.BlockDecrypt(buf, off);
        }
        return Hex.char2hex(buf);
    }

    public static String AES_Key1_Encryption(char[] data, int len) {
        return run(key1(), data, len, true);
    }

    public static String AES_Key1_Decryption(char[] data, int len) {
        return run(key1(), data, len, false);
    }

    public static String AES_Key2_Encryption(char[] data, int len) {
        return run(_key2, data, len, true);
    }

    public static String AES_Key2_Decryption(char[] data, int len) {
        return run(_key2, data, len, false);
    }
}
