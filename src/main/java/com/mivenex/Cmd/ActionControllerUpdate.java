package com.mivenex.Cmd;

import com.mivenex.Controller.ControllerHelper;

/**
 * Makes the registered screens reload their data with the parameters and goes on.
 */
public class ActionControllerUpdate extends ActionBase {
    protected int run() {
        ControllerHelper.updateControl(_pkg);
        return next();
    }
}
