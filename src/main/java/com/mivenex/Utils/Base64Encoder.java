package com.mivenex.Utils;

import android.util.Base64;

/** Base64 text of bytes, on one line, as the server takes images and device blocks. */
public class Base64Encoder {
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
