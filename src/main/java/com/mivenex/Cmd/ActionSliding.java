package com.mivenex.Cmd;

import com.mivenex.Controller.ConfigActivity;

/**
 * Opens ("open"), closes ("close") or toggles (any other "mode") the main screen's side menu and
 * goes on.
 */
public class ActionSliding extends ActionBase {
    protected int run() {
        if (ConfigActivity._mainAct != null) {
            String mode = _cfg.get("mode");
            if (mode.equals("open"))
                ConfigActivity._mainAct.openMenu();
            else if (mode.equals("close"))
                ConfigActivity._mainAct.closeMenu();
            else
                ConfigActivity._mainAct.switchMenu();
        }
        return next();
    }
}
