package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ble.BLESend;

/**
 * OBD dongle commands (obdclr clears the fault codes, obdfaultdtl reads a fault's detail): sends
 * the node's "code" ("blecmd"/"bleparm") to the OBD link; the dongle's answer on this slot is the
 * result. Without an OBD link the slot gets EC0175.
 */
public class ActionOBDClearFault extends ActionCmd {
    public String type() {
        return "obdclr";
    }

    protected void send(String code, TreeNode data, int mode) {
        if (!BLESend.sendObd(bleRequest(code, data, mode))) {
            TreeNode rsp = new TreeNode();
            UtilsField.setRetCode(rsp, "EC0175");
            answer(0, rsp);
        }
    }
}
