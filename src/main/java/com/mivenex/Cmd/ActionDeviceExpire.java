package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsDialog;
import com.mivenex.payment.PayUtils;

/**
 * Service expiry check of the device in the parameters' "tid" (the current device without one).
 * An expire_date or auth_end (seconds) that is set and past shows the expired alert, runs the
 * node's "action" (e.g. the renewal screen), if any, and stops; otherwise it goes on.
 */
public class ActionDeviceExpire extends ActionBase {
    protected int run() {
        String tid = _pkg.get("tid");
        TreeNode dev = tid.isEmpty() ? UtilsField.curdev() : UtilsField.getDevice(tid);
        if (dev == null)
            return next();
        if (expired(dev)) {
            UtilsDialog.showAlert("lang.auth.alert.expired", null);
            runAction("action");
            PayUtils.openedFor = UtilsField.ssk(); // the screen it opens is the session's pay screen
            return stop("");
        }
        return next();
    }

    public static boolean expired(TreeNode dev) {
        long now = System.currentTimeMillis() / 1000;
        long exp = dev.getLong("expire_date");
        long end = dev.getLong("auth_end");
        return (exp > 0 && exp < now) || (end > 0 && end < now);
    }
}
