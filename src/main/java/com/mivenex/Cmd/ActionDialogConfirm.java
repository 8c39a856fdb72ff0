package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.export.UtilsDialog;

/**
 * Asks the question of the node's "info" code. The first button goes on; the second runs the
 * node's "cancel" action, if any, and stops.
 */
public class ActionDialogConfirm extends ActionBase {
    protected int run() {
        UtilsDialog.showConfirmConfig(_cfg, answerOn(0), cancelHandler);
        return 0;
    }

    Handler cancelHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            runAction("cancel");
            answer(-1, null);
        }
    };
}
