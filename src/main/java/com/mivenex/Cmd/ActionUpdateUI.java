package com.mivenex.Cmd;

import com.mivenex.Controller.ControllerHelper;

/**
 * Refreshes the registered screens with the parameters ("flag" passed on) and goes on.
 */
public class ActionUpdateUI extends ActionBase {
    protected int run() {
        ControllerHelper.sendUpdate(_cfg.getInt("flag"), _pkg);
        return next();
    }
}
