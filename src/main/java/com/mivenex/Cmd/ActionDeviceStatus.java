package com.mivenex.Cmd;

import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

/**
 * Device status (devst, devstatus): status rows in the parameters ("body.rows" or "rows") update
 * the stored devices and the screens; without rows it asks the server for the current device's
 * status. Then it goes on.
 */
public class ActionDeviceStatus extends ActionBase {
    protected int run() {
        TreeNode rows = ActionDeviceListTerm.rows(_pkg);
        if (rows != null) {
            UtilsField.updateDevST(rows);
            ControllerHelper.sendUpdate(0, null);
        } else {
            SendAction.queryDevStForce();
        }
        return next();
    }
}
