package com.mivenex.Cmd;

import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ble.BLESend;

/**
 * Sends the node's command ("code", with "blecmd"/"bleparm") to the connected anion purifier over
 * BLE, as SendBLE builds its requests. Without a purifier link the slot gets EC0175.
 */
public class ActionCmdBleAnion extends ActionCmd {
    public String type() {
        return "cmd_anion";
    }

    protected void send(String code, TreeNode data, int mode) {
        if (!MyApplication.bleAnion().isConnected()) {
            TreeNode rsp = new TreeNode();
            UtilsField.setRetCode(rsp, "EC0175");
            answer(0, rsp);
            return;
        }
        BLESend.sendAnion(bleRequest(code, data, mode));
    }
}
