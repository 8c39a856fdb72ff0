package com.mivenex.Cmd;

import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.TreeNode;

/**
 * Opens the BLE debug screen (the node's "controller", DebugController by default) and goes on.
 */
public class ActionBleDebug extends ActionBase {
    protected int run() {
        TreeNode cfg = new TreeNode();
        cfg.copy(_cfg);
        if (cfg.get("controller").isEmpty())
            cfg.set("controller", "DebugController");
        ControllerHelper.startControler(cfg, _vid, true);
        return next();
    }
}
