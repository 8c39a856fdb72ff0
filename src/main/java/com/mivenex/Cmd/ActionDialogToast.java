package com.mivenex.Cmd;

import android.view.Gravity;

import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.UtilsField;

/**
 * Shows the node's "info" text, or the message of the result it is given, as a toast and goes on.
 */
public class ActionDialogToast extends ActionBase {
    protected int run() {
        String msg = text("info");
        if (msg.isEmpty())
            msg = UtilsField.getRetMsg(_pkg);
        if (!msg.isEmpty())
            ToastUtil.makeText(msg, Gravity.CENTER);
        return next();
    }
}
