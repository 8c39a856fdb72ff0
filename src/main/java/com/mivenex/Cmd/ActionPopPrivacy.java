package com.mivenex.Cmd;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.export.UtilsDialog;

/**
 * Shows the privacy policy of the node's "info" code (lang.sys.privacy by default). Agreeing is
 * saved as the splash screen saves it and goes on; declining saves the refusal and stops.
 */
public class ActionPopPrivacy extends ActionBase {
    protected int run() {
        String code = _cfg.get("info").isEmpty() ? "lang.sys.privacy" : _cfg.get("info");
        UtilsDialog.showConfirm(code, agree, refuse);
        return 0;
    }

    void save(boolean agreed) {
        if (ConfigActivity.topActivity() != null)
            ConfigActivity.topActivity().getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                    .edit().putBoolean("privacy_policy_agreed", agreed).apply();
    }

    Handler agree = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            save(true);
            answer(0, null);
        }
    };

    Handler refuse = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            save(false);
            answer(-1, null);
        }
    };
}
