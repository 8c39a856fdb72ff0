/*
 * Stand-in for the payment app (WeChat Pay SDK not served; no payment is possible here).
 * Every payment answers "unpaid" through onError. Only code placed among the tests, in this
 * package, can switch the package-private flag _paid.
 */
package com.allure.thirdpay.weixin;

import android.app.Activity;

public class WXPay {
    public static final int UNPAID = -1;

    public interface PayCallback {
        void onSuccess();
        void onError(int code);
        void onCancel();
    }

    static boolean _paid = false;
    static String _appid = "";
    public static String lastOrder = "";

    public static void init(Activity act, String appid) {
        _appid = appid;
    }

    public static void pay(Activity act, String order, PayCallback callback) {
        lastOrder = order;
        if (callback == null) return;
        if (_paid) callback.onSuccess();
        else callback.onError(UNPAID);
    }
}
