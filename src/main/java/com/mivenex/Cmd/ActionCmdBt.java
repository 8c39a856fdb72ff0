package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;

/**
 * Sends the node's command to the device over BLE.
 */
public class ActionCmdBt extends ActionCmd {
    public String type() {
        return "cmdbt";
    }

    protected void send(String code, TreeNode data, int mode) {
        Command.sendBt(code, _cfg, data, mode, _slot, _vid);
    }
}
