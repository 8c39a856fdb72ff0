package com.mivenex.Cmd;

import com.mivenex.Utils.UtilsTips;

/**
 * Hides the tip bar and goes on.
 */
public class ActionHideTips extends ActionBase {
    protected int run() {
        UtilsTips.hideTips();
        return next();
    }
}
