/*
 * Routes the node's command through Command.sendHttp instead of Command.send, with this run's slot
 * and view id.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;

/**
 * Sends the node's command over HTTPS.
 */
public class ActionCmdHttps extends ActionCmd {
    public String type() {
        return "cmdhttps";
    }

    protected void send(String code, TreeNode data, int mode) {
        Command.sendHttp(code, _cfg, data, mode, _slot, _vid);
    }
}
