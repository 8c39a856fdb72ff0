package com.mivenex.Cmd;

import com.mivenex.Controller.ControllerHelper;

/**
 * Closes the top screen (animated unless "animated" is 0) and goes on.
 */
public class ActionMngFinish extends ActionBase {
    protected int run() {
        ControllerHelper.popControler(!_cfg.get("animated").equals("0"));
        return next();
    }
}
