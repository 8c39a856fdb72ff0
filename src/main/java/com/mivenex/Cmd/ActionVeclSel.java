package com.mivenex.Cmd;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.UtilsField;

/**
 * Selects the device chosen in the vehicle list ("tid", else "term_id"), closes the list, asks for
 * the device's status and goes on. No device stops.
 */
public class ActionVeclSel extends ActionBase {
    protected int run() {
        String tid = _pkg.get("tid").isEmpty() ? _pkg.get("term_id") : _pkg.get("tid");
        if (tid.isEmpty() || UtilsField.getDevice(tid) == null)
            return stop("EC0000");
        UtilsField.updateSelDev(tid);
        if (ConfigActivity.topActivity() != null)
            ConfigActivity.topActivity().removeWidget();
        SendAction.queryDevSt();
        ControllerHelper.sendUpdate(0, null);
        return next();
    }
}
