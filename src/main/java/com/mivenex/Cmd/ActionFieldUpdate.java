package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.ViewCreator.ViewHelper;

/**
 * Shows the parameters (or the node's "data") in the screen's fields and goes on.
 */
public class ActionFieldUpdate extends ActionBase {
    protected int run() {
        TreeNode data = _cfg.has("data") ? _cfg.node("data") : _pkg;
        ViewHelper.updateField(_vid, data);
        return next();
    }
}
