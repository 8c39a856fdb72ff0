package com.mivenex.Utils;

import android.os.Message;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.Command;
import com.mivenex.Cmd.SendJson;

/**
 * Hands transport results back: process() gives a request's reply (or error code) to its sender,
 * response() answers a waiting command slot that never reached a transport.
 */
public class UtilsMsg {
    /**
     * err 0: msg is the reply text (req._rsp); otherwise msg is the error code (req._code). The
     * request goes through the work thread of MyApplication to sj.onResponse or req._h, with err
     * in arg1; before that thread exists it is delivered here the same way.
     */
    public static void process(CmdRequest req, SendJson sj, int err, String msg) {
        if (req == null) return;
        if (err == 0) {
            req._rsp = msg;
        } else {
            req._code = msg;
        }
        if (sj != null) req.sj = sj;
        Message m = new Message();
        m.obj = req;
        m.arg1 = err;
        if (MyApplication.workLooper() != null) {
            MyApplication.postMessage(m);
        } else if (req.sj != null) {
            req.sj.onResponse(req);
        } else if (req._h != null) {
            req._h.sendMessage(m);
        }
    }

    /**
     * Ends the command waiting on slot with the return code; a mode other than
     * Command.MODE_SILENT asks the receiver to show the alert.
     */
    public static void response(int slot, int mode, String code) {
        TreeNode node = new TreeNode();
        UtilsField.setRetCode(node, code);
        if (mode != Command.MODE_SILENT) {
            node.set("invoke_show_alert", "1");
        }
        CmdHelper.sendMessage(slot, -1, node, true);
    }
}
