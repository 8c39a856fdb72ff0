package com.mivenex.Utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences "sp_util": the login of the last session (ssk, uid, iid, lname, lphone,
 * roleid) and the selected device's tid, which outlive the runtime tree.
 */
public class SpUtil {
    static final String NAME = "sp_util";
    static final String[] LOGIN_KEYS = {"ssk", "uid", "iid", "lname", "lphone", "roleid"};
    private static SpUtil _inst = null;
    private SharedPreferences _sp = null;

    public static synchronized SpUtil getInstance() {
        if (_inst == null) _inst = new SpUtil();
        return _inst;
    }

    public void init(MyApplication app) {
        _sp = app.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    private SharedPreferences sp() {
        if (_sp == null) init(MyApplication.getInstance());
        return _sp;
    }

    /** The stored login value of key; def when none is stored. */
    public String getLogin(String key, String def) {
        String v = sp().getString("login." + key, "");
        return v.isEmpty() ? def : v;
    }

    /** Stores the login values of runtime; empty ones clear the stored value. */
    public void setLogin(TreeNode runtime) {
        SharedPreferences.Editor ed = sp().edit();
        for (String key : LOGIN_KEYS) {
            ed.putString("login." + key, runtime == null ? "" : runtime.get(key));
        }
        ed.apply();
    }

    /** Stores the selected device's tid; null clears it. */
    public void setSelDev(TreeNode dev) {
        sp().edit().putString("login.tid", dev == null ? "" : UtilsField.getTid(dev)).apply();
    }

    private String _btkey = "";

    /** The key (32 hex digits) of BleHelper's next cipher step; the device's own record stays. */
    public void setBtKey(String key) {
        _btkey = key;
    }

    public String getBtKey() {
        return _btkey;
    }
}
