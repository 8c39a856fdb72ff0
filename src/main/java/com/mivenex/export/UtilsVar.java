package com.mivenex.export;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivenex.Utils.MyApplication;

/**
 * Small app-wide values that outlive a screen: the screen size, saved field values, the form
 * versions loaded from the server, BLE addresses by device, the pending payment, the push token.
 * Values live in the preferences file "utils_var"; which forms were loaded is kept for this run
 * only.
 */
public class UtilsVar {
    private static final java.util.Set<String> _loaded = new java.util.HashSet<String>();
    private static int _width = 0;
    private static int _height = 0;

    private static SharedPreferences sp() {
        return MyApplication.getInstance().getSharedPreferences("utils_var", Context.MODE_PRIVATE);
    }

    public static void load() {
        _width = (int) getLong("sys.width");
        _height = (int) getLong("sys.height");
    }

    public static void save() {
        setLong("sys.width", _width);
        setLong("sys.height", _height);
    }

    public static void setWidth(int w) {
        _width = w;
    }

    public static void setHeight(int h) {
        _height = h;
    }

    public static String getString(String key) {
        return sp().getString(key, "");
    }

    public static void setString(String key, String value) {
        sp().edit().putString(key, value == null ? "" : value).apply();
    }

    public static long getLong(String key) {
        return sp().getLong(key, 0);
    }

    public static void setLong(String key, long value) {
        sp().edit().putLong(key, value).apply();
    }

    /** "1" when the app settings changed and must be sent to the server when the screen closes. */
    public static String appSave() {
        return getString("sys.appsave");
    }

    public static void setAppSave(String v) {
        setString("sys.appsave", v);
    }

    /** Whether a screen's forms still have to be asked for in this run. */
    public static boolean checkWndLoad(String key) {
        synchronized (_loaded) {
            return !_loaded.contains(key);
        }
    }

    public static void saveWndLoad(String key) {
        synchronized (_loaded) {
            _loaded.add(key);
        }
    }

    public static String getWndLoadVer(String key) {
        return getString("wnd.ver." + key);
    }

    public static void saveWndLoadVer(String key, String ver) {
        setString("wnd.ver." + key, ver);
    }

    public static String getBTMac(String tid) {
        return getString("bt.mac." + tid);
    }

    public static void setBTMac(String tid, String mac) {
        setString("bt.mac." + tid, mac);
    }

    public static void setBTRand(String rand) {
        setString("bt.rand", rand);
    }

    /** Above 0 while a password reset is pending. */
    public static int getResetPaswd() {
        return (int) getLong("usr.resetpaswd");
    }

    /** Above 0 after the app left for a payment and should check it on return. */
    public static int payJump() {
        try {
            return Integer.parseInt(getString("pay.jump"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static void setPayJump(String v) {
        setString("pay.jump", v);
    }

    public static String paySsn() {
        return getString("pay.ssn");
    }

    /** Records the payment session and when it started (ms). */
    public static void setPaySsn(String ssn) {
        setString("pay.ssn", ssn);
        setLong("pay.time", System.currentTimeMillis());
    }

    public static long payTime() {
        return getLong("pay.time");
    }

    public static String pushToken() {
        return getString("push.token");
    }

    public static String pushChnl() {
        return getString("push.chnl");
    }

    /** Whether there is a push token that the server has not been given yet. */
    public static boolean sendPushToken() {
        return !pushToken().isEmpty() && !pushToken().equals(getString("push.sent"));
    }

    public static void setPushTokenSend() {
        setString("push.sent", pushToken());
    }
}
