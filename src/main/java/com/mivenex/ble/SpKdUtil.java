/*
 * Keeps the current device MAC and an auth secret key in one SharedPreferences file, reached
 * through a lazily created shared instance.
 */
package com.mivenex.ble;

import android.content.Context;
import android.content.SharedPreferences;

public class SpKdUtil {

    private final static String FILE_NAME = "sp_sdk_device";
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;
    private volatile static SpKdUtil instance;

    /**
     * Double-checked locking on the volatile field creates one instance. The context of the first
     * call decides what backs it, and later contexts are ignored.
     */
    public static SpKdUtil getInstance(Context context) {
        if (instance == null) {
            synchronized (SpKdUtil.class) {
                if (instance != null) {
                    return instance;
                }
                // Prefers the application context so the singleton does not hold on to a
                // shorter-lived one, and falls back to the given context otherwise.
                if (null == context || context.getApplicationContext() == null) {
                    instance = new SpKdUtil(context, FILE_NAME);
                } else {
                    instance = new SpKdUtil(context.getApplicationContext(), FILE_NAME);
                }
            }
        }
        return instance;
    }

    public SpKdUtil(Context context, String FileName) {
        sp = context.getSharedPreferences(FileName, 1 << 2);
        // One editor is created here and reused by every setter.
        editor = sp.edit();
    }

    /**
     * 获取当前使用的MAC地址
     */
    public String getCurrentMac() {
        // Returns an empty string when nothing has been stored.
        return sp.getString("sdk_current_mac", "");
    }

    public void setCurrentMac(String currentMac) {
        editor.putString("sdk_current_mac", currentMac);
        // commit writes to storage synchronously before returning.
        editor.commit();
    }


    public String getAuthSecretKey() {
        return sp.getString("sdk_auth_secret_key", "");
    }

    public void setAuthSecretKey(String authSecretKey) {
        editor.putString("sdk_auth_secret_key", authSecretKey);
        editor.commit();
    }


}
