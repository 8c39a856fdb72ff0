package com.mivenex.Cmd;

import com.mivenex.ViewCreator.ViewHelper;

/**
 * Saves the screen's bound fields and goes on.
 */
public class ActionSaveBind extends ActionBase {
    protected int run() {
        ViewHelper.saveBindField(_vid);
        return next();
    }
}
