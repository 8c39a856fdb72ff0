package com.mivenex.Utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the app keeps about the BLE device it pairs with: its address and name, its password
 * (kept MD5-encoded, as the device protocols take it) and other named values. Kept in the
 * preferences file "utils_bt"; load() reads it back at start.
 */
public class UtilsBt {
    private static final TreeNode _bt = new TreeNode();

    private static SharedPreferences sp() {
        return MyApplication.getInstance().getSharedPreferences("utils_bt", Context.MODE_PRIVATE);
    }

    public static synchronized void load() {
        _bt.clear();
        TreeJson.parse(_bt, sp().getString("bt", ""));
    }

    private static synchronized void save() {
        sp().edit().putString("bt", _bt.toJson()).apply();
    }

    public static synchronized void clear() {
        _bt.clear();
        save();
    }

    public static synchronized String getString(String key) {
        return _bt.get(key);
    }

    public static synchronized void setString(String key, String value) {
        _bt.set(key, value);
        save();
    }

    /** The stored form of a password: its MD5 in hex, or "" for none. */
    public static String getPaswd(String paswd) {
        return paswd == null || paswd.isEmpty() ? "" : Password.encode(paswd);
    }

    public static void setPaswd(String paswd) {
        setString("blepaswd", getPaswd(paswd));
    }

    public static String getBlePaswd() {
        return getString("blepaswd");
    }

    public static void setBTMac(String mac) {
        setString("mac", mac);
    }

    public static String getBTMac() {
        return getString("mac");
    }

    public static void setBTName(String name) {
        setString("name", name);
    }
}
