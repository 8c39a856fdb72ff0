package com.mivenex.Cmd;

import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.UtilsField;

/**
 * Turns offline BLE mode on ("mode" on) or off ("mode" off), refreshes the screens and goes on.
 */
public class ActionBleMode extends ActionBase {
    protected int run() {
        UtilsField.setBtOffline(_cfg.get("mode").equals("on") ? 1 : 0);
        ControllerHelper.sendUpdate(0, null);
        return next();
    }
}
