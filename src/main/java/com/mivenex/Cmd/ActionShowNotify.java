package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsNotification;

/**
 * Posts a system notification made of the parameters, with the node's "title" and "info" texts
 * when it has them, and goes on.
 */
public class ActionShowNotify extends ActionBase {
    protected int run() {
        TreeNode body = new TreeNode();
        body.copy(_pkg);
        if (!_cfg.get("title").isEmpty())
            body.set("title", text("title"));
        if (!_cfg.get("info").isEmpty())
            body.set("message", text("info"));
        UtilsNotification.send(body);
        return next();
    }
}
