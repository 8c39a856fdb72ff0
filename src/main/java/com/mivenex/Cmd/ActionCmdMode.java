package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

/**
 * Sends the node's command over the channel the current device is controlled by: BLE for a
 * Bluetooth-controlled device, otherwise the server.
 */
public class ActionCmdMode extends ActionCmd {
    public String type() {
        return "cmdmode";
    }

    protected void send(String code, TreeNode data, int mode) {
        if (UtilsField.bleCtrl())
            Command.sendBt(code, _cfg, data, mode, _slot, _vid);
        else
            Command.send(code, _cfg, data, mode, _slot, _vid);
    }
}
