package com.mivenex.Cmd;

import com.mivenex.ViewCreator.CreatorListProcess;
import com.mivenex.ViewCreator.ViewHelper;

/**
 * Shows the update progress in the parameters on the firmware progress row (or on the screen when
 * there is none) and goes on.
 */
public class ActionUpdateProcess extends ActionBase {
    protected int run() {
        CreatorListProcess proc = ActionUpdateYZBle.getProc();
        if (proc != null)
            proc.updateField(_pkg);
        else
            ViewHelper.updateField(_vid, _pkg);
        return next();
    }
}
