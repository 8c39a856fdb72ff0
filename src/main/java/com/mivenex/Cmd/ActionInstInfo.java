package com.mivenex.Cmd;

import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

/**
 * Keeps the installer statistics of an answer ("body", else the parameters) in the runtime under
 * "instinfo", saves it, refreshes the screens and goes on.
 */
public class ActionInstInfo extends ActionBase {
    protected int run() {
        TreeNode body = _pkg.has("body") ? _pkg.node("body") : _pkg;
        UtilsField.runtime().node("instinfo").copy(body);
        UtilsField.saveRuntime();
        ControllerHelper.sendUpdate(0, null);
        return next();
    }
}
