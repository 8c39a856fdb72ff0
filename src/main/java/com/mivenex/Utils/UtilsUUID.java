package com.mivenex.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.UUID;

/**
 * Identities of this app install: a random id made once and kept in the preferences, given as
 * a 12-hex-digit client "MAC" for the BLE protocols and as a serial; and fresh UUIDs.
 */
public class UtilsUUID {
    private static final String PREFS = "client_id";

    public static synchronized String getClientBtMac() {
        SharedPreferences sp = MyApplication.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = sp.getString("btmac", "");
        if (id.isEmpty()) {
            byte[] b = new byte[6];
            new SecureRandom().nextBytes(b);
            id = Hex.bytesToHex(b);
            sp.edit().putString("btmac", id).apply();
        }
        return id;
    }

    public static String getClientSSN() {
        return "SSN" + getClientBtMac();
    }

    public static String getUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
