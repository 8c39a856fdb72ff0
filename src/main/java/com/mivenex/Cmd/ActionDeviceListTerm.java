package com.mivenex.Cmd;

import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsVar;

/**
 * The user's device list: rows in the parameters replace the stored devices (and stamp the list
 * time as the list answer does); without rows it asks for the list. Then it goes on.
 */
public class ActionDeviceListTerm extends ActionBase {
    protected int run() {
        TreeNode rows = rows(_pkg);
        if (rows != null) {
            UtilsField.updateDevs(rows);
            UtilsVar.setString("sys.qrydevs", "" + System.currentTimeMillis());
            ControllerHelper.sendUpdate(0, null);
        } else {
            SendAction.listtermst();
        }
        return next();
    }

    /**
     * The row list of an answer ("body.rows", else "rows"); null when there is none.
     */
    static TreeNode rows(TreeNode pkg) {
        if (pkg.has("body.rows"))
            return pkg.node("body.rows");
        if (pkg.has("rows"))
            return pkg.node("rows");
        return null;
    }
}
