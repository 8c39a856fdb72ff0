package com.mivenex.Cmd;

import com.mivenex.Utils.Server;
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
        CmdRequest req = new CmdRequest();
        req._timeout = (int) Server.getTimeout();
        req._expire = System.currentTimeMillis() + req._timeout / 2;
        req._slot = _slot;
        req._mode = mode;
        req._keys = data;
        req._cfg = _cfg;
        req._trcd = code;
        req._tid = UtilsField.tid();
        req._blecmd = _cfg.get("blecmd");
        req._bleparm = _cfg.get("bleparm");
        if (!BLESend.sendObd(req)) {
            TreeNode rsp = new TreeNode();
            UtilsField.setRetCode(rsp, "EC0175");
            answer(0, rsp);
        }
    }
}
