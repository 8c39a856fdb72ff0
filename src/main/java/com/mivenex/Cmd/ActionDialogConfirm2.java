package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.export.UtilsDialog;

/**
 * A dialog of up to four buttons for the node's "info" code. The first button goes on; button n
 * (2..4) runs the node's "action<n>", if any, and stops.
 */
public class ActionDialogConfirm2 extends ActionBase {
    protected int run() {
        UtilsDialog.showConfirm2Config(_cfg, answerOn(0), button(2), button(3), button(4));
        return 0;
    }

    Handler button(final int n) {
        return new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                runAction("action" + n);
                answer(-1, null);
            }
        };
    }
}
