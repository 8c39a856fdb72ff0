package com.mivenex.Cmd;

import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

/**
 * Copies a device's information ("body.devinf", else "body", else the parameters) into the stored
 * device of its tid (the current device without one), saves the devices and goes on. No such
 * device stops.
 */
public class ActionDeviceInfo extends ActionBase {
    protected int run() {
        TreeNode info = _pkg.has("body.devinf") ? _pkg.node("body.devinf") : (_pkg.has("body") ? _pkg.node("body") : _pkg);
        String tid = info.get("tid");
        TreeNode dev = tid.isEmpty() ? UtilsField.curdev() : UtilsField.getDevice(tid);
        if (dev == null)
            return stop("EC0000");
        dev.copy(info);
        UtilsField.saveDevs();
        ControllerHelper.sendUpdate(0, null);
        return next();
    }
}
