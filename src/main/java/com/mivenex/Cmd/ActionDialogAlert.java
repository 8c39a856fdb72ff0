package com.mivenex.Cmd;

import com.mivenex.export.UtilsDialog;

/**
 * Shows an alert for the node's "info" code, or for the result it is given, and goes on once it
 * is closed.
 */
public class ActionDialogAlert extends ActionBase {
    protected int run() {
        if (!_cfg.get("info").isEmpty())
            UtilsDialog.showAlertConfig(_cfg, answerOn(0));
        else
            UtilsDialog.showResponse(_pkg, answerOn(0));
        return 0;
    }
}
