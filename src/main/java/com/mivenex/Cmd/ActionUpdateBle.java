package com.mivenex.Cmd;

import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.TreeNode;

/**
 * Device firmware update over BLE: opens the firmware screen (the node's "controller",
 * FirmwareController by default), which picks the file and runs the update, and goes on.
 */
public class ActionUpdateBle extends ActionBase {
    protected String controller() {
        return "FirmwareController";
    }

    protected int run() {
        TreeNode cfg = new TreeNode();
        cfg.copy(_cfg);
        if (cfg.get("controller").isEmpty())
            cfg.set("controller", controller());
        ControllerHelper.startControler(cfg, _vid, true);
        return next();
    }
}
