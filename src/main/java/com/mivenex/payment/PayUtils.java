package com.mivenex.payment;

import com.mivenex.Cmd.SendAction;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

/**
 * Service-expiry checks. A device's service runs until its expire_date (seconds); 0 or none means
 * no expiry is set.
 */
public class PayUtils {

    /** The session (ssk) the pay-expire screen was opened in; the devexp step sets it too. */
    public static String openedFor;

    static boolean expired(TreeNode dev, long now) {
        long expire = dev.getLong("expire_date");
        return expire > 0 && now > expire;
    }

    /**
     * After login: when any of the user's devices has run past its service expiry, the
     * pay-expire screen (actions.sys.payexpire) is opened once a session (ssk).
     */
    public static void checkExpire() {
        TreeNode devs = UtilsField.devices();
        if (devs == null || UtilsField.ssk().equals(openedFor)) return;
        long now = System.currentTimeMillis() / 1000;
        for (String key : devs.enumerator(-1)) {
            if (expired(devs.node(key), now)) {
                openedFor = UtilsField.ssk();
                SendAction.payExpireController(null);
                return;
            }
        }
    }

    /**
     * True when the service of device tid has expired, so commands to it are held back
     * (BLESend.sendCmd lets them through only for roles with mod_0F).
     */
    public static boolean checkExpireForce(String tid) {
        TreeNode dev = UtilsField.getDevice(tid);
        if (dev == null) return false;
        return expired(dev, System.currentTimeMillis() / 1000);
    }
}
