package com.mivenex.Cmd;

import com.mivenex.Controller.ConfigActivity;

/**
 * Closes the main screen's side menu and goes on.
 */
public class ActionMngCloseMenu extends ActionBase {
    protected int run() {
        if (ConfigActivity._mainAct != null)
            ConfigActivity._mainAct.closeMenu();
        return next();
    }
}
