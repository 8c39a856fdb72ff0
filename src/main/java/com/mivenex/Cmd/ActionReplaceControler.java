package com.mivenex.Cmd;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Controller.ControllerHelper;

/**
 * Replaces the top screen by the node's "controller": pops the top one and opens the new one,
 * then goes on. No controller named stops.
 */
public class ActionReplaceControler extends ActionBase {
    protected int run() {
        if (_cfg.get("controller").isEmpty())
            return stop("");
        MainActivity.runUiThread(new Runnable() {
            public void run() {
                ControllerHelper.popControler(false);
                ControllerHelper.startControler(_cfg, _vid, false);
            }
        });
        return next();
    }
}
