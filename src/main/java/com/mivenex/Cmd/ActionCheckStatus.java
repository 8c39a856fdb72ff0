package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsDialog;

/**
 * Goes on when there is a current device and, when the node names a "field", that field of the
 * device compares to "value" by "op". Without a device it starts binding one and stops; a failed
 * check shows the node's "info" and stops.
 */
public class ActionCheckStatus extends ActionBase {
    protected int run() {
        TreeNode dev = UtilsField.curdev();
        if (dev == null) {
            SendAction.bindDevice();
            return stop("EC0000");
        }
        if (_cfg.get("field").isEmpty() || ActionFieldCompare.compare(dev.get(_cfg.get("field")), _cfg.get("value"), _cfg.get("op")))
            return next();
        if (!_cfg.get("info").isEmpty())
            UtilsDialog.showAlertConfig(_cfg, null);
        return stop(_cfg.get("code"));
    }
}
