package com.mivenex.Cmd;

import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

/**
 * Sets the current device's status "field" to "value" (or to the parameters' value of that
 * field), refreshes the screens and goes on. No current device stops.
 */
public class ActionDeviceSetStatus extends ActionBase {
    protected int run() {
        TreeNode dev = UtilsField.curdev();
        String field = _cfg.get("field");
        if (dev == null || field.isEmpty())
            return stop("");
        dev.set(field, _cfg.has("value") ? _cfg.get("value") : value(field));
        ControllerHelper.sendUpdate(0, null);
        return next();
    }
}
