package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;

/**
 * Sends the node's command over the TCP link.
 */
public class ActionCmdTcp extends ActionCmd {
    public String type() {
        return "cmdtcp";
    }

    protected void send(String code, TreeNode data, int mode) {
        Command.sendTcp(code, _cfg, data, mode, _slot, _vid);
    }
}
