package com.mivenex.Cmd;

import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

/**
 * Starts the device side of the app: loads the app state, makes sure a device is selected and
 * asks for its status. Then it goes on.
 */
public class ActionDeviceStart extends ActionBase {
    protected int run() {
        UtilsApp.checkAppStatus();
        UtilsField.checkDefaultTid();
        SendAction.queryDevSt();
        return next();
    }
}
