package com.mivenex.Cmd;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Controller.ControllerHelper;

/**
 * Opens the node's "controller" as an overlay over the top screen, as ControllerHelper.execute
 * does for ctrlalpha steps, and goes on. No controller named stops.
 */
public class ActionAlphaControler extends ActionBase {
    protected int run() {
        if (_cfg.get("controller").isEmpty())
            return stop("");
        MainActivity.runUiThread(new Runnable() {
            public void run() {
                ControllerHelper.startAlphaControler(_cfg, true);
            }
        });
        return next();
    }
}
