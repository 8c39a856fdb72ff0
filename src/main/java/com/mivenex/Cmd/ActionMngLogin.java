package com.mivenex.Cmd;

import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.SpUtil;
import com.mivenex.Utils.UtilsField;

/**
 * Shows the login screen the node names under "controller", or the default login screen, and
 * goes on.
 */
public class ActionMngLogin extends ActionBase {
    protected int run() {
        // sign out: the session goes as in Command.checkLogin before the form shows
        UtilsField.clear();
        SpUtil.getInstance().setLogin(UtilsField.runtime());
        UtilsField.setLogin2(-1);
        if (_cfg.get("controller").isEmpty())
            SendAction.login();
        else
            ControllerHelper.showLogin(_cfg.get("controller"));
        return next();
    }
}
