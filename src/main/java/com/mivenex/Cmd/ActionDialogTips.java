package com.mivenex.Cmd;

import com.mivenex.Utils.UtilsTips;

/**
 * Shows the tip bar with the node's "info" code and goes on.
 */
public class ActionDialogTips extends ActionBase {
    protected int run() {
        UtilsTips.showTips(_cfg.get("info"));
        return next();
    }
}
