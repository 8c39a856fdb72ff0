package com.mivenex.Cmd;

import com.mivenex.Controller.ControllerHelper;

/**
 * Brings the main screen back to the front and goes on.
 */
public class ActionShowMain extends ActionBase {
    protected int run() {
        ControllerHelper.showMain();
        return next();
    }
}
