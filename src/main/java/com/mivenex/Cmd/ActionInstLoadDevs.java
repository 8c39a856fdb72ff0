package com.mivenex.Cmd;

import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;

/**
 * Puts the rows of an installer's device answer into the session named by "field" (default
 * "instdevs") for the list screens, refreshes them and goes on.
 */
public class ActionInstLoadDevs extends ActionBase {
    protected int run() {
        TreeNode rows = ActionDeviceListTerm.rows(_pkg);
        String field = _cfg.get("field").isEmpty() ? "instdevs" : _cfg.get("field");
        UtilsApp.gsTrans().node(field).replace(rows != null ? rows : new TreeNode());
        ControllerHelper.sendUpdate(0, null);
        return next();
    }
}
