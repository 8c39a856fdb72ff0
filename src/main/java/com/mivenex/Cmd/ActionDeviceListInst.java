package com.mivenex.Cmd;

import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

/**
 * The installer's device list: rows in the parameters update the stored list; without rows it
 * asks for the list. Then it goes on.
 */
public class ActionDeviceListInst extends ActionBase {
    protected int run() {
        TreeNode rows = ActionDeviceListTerm.rows(_pkg);
        if (rows != null) {
            UtilsField.updateDevList(rows);
            ControllerHelper.sendUpdate(0, null);
        } else {
            SendAction.listinstst();
        }
        return next();
    }
}
