package com.mivenex.Cmd;

import com.mivenex.Utils.UtilsField;

/**
 * Saves the account, config, runtime and devices and goes on.
 */
public class ActionSaveState extends ActionBase {
    protected int run() {
        UtilsField.saveall();
        return next();
    }
}
