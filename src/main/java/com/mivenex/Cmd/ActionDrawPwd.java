package com.mivenex.Cmd;

import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.ViewHelper;

/**
 * Pattern lock switch. "mode" set opens the pattern screen (the node's "controller", DrawLock by
 * default) to draw a new one; "mode" off turns the lock off. Then it goes on.
 */
public class ActionDrawPwd extends ActionBase {
    protected int run() {
        if (_cfg.get("mode").equals("off")) {
            UtilsField.config().set("drawpwd", "0");
            UtilsField.saveConfig();
            ViewHelper.updateField(_vid, UtilsField.config());
        } else {
            UtilsApp.gsSwap().set("drawlock.mode", _cfg.get("mode")); // the screen reads its mode here
            TreeNode cfg = new TreeNode();
            cfg.copy(_cfg);
            if (cfg.get("controller").isEmpty())
                cfg.set("controller", "DrawLock");
            ControllerHelper.startControler(cfg, _vid, true);
        }
        return next();
    }
}
