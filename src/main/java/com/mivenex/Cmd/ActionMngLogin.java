package com.mivenex.Cmd;

import com.mivenex.Controller.ControllerHelper;

/**
 * Shows the login screen the node names under "controller", or the default login screen, and
 * goes on.
 */
public class ActionMngLogin extends ActionBase {
    protected int run() {
        if (_cfg.get("controller").isEmpty())
            SendAction.login();
        else
            ControllerHelper.showLogin(_cfg.get("controller"));
        return next();
    }
}
