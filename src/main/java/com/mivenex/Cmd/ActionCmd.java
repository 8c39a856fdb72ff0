package com.mivenex.Cmd;

import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsDialog;

/**
 * Sends the node's command "code" with the parameters (and the screen's fields when "getField" is
 * set) in the node's "mode"; the command's answer on this slot is the action's result. Subclasses
 * pick the channel; this one goes through Command.send (the current control mode).
 */
public class ActionCmd extends ActionBase {
    public String type() {
        return "cmd";
    }

    protected int run() {
        String code = _cfg.get("code");
        // An empty code would leave the slot unanswered, so it stops here.
        if (code.isEmpty())
            return stop("");
        if (UtilsField.getShowLoading(_cfg))
            UtilsDialog.showWaiting();
        send(code, fields(), UtilsField.getCmdMode(_cfg));
        return 0;
    }

    protected void send(String code, TreeNode data, int mode) {
        Command.send(code, _cfg, data, mode, _slot, _vid);
    }

    /** The request a device link takes: this node's command, slot and BLE parameters. */
    protected CmdRequest bleRequest(String code, TreeNode data, int mode) {
        CmdRequest req = new CmdRequest();
        req._timeout = Server.getTimeout();
        req._expire = System.currentTimeMillis() + req._timeout / 2;
        req._slot = _slot;
        req._mode = mode;
        req._keys = data;
        req._cfg = _cfg;
        req._trcd = code;
        req._tid = UtilsField.tid();
        req._blecmd = _cfg.get("blecmd");
        req._bleparm = _cfg.get("bleparm");
        return req;
    }
}
