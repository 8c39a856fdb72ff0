package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;

/**
 * Hands a message pushed on the status link over to the trees the screens read: its code goes to
 * gsSwap "code" (ControllerHelper.onNotify and the controllers' onNotify read it from there) and
 * the whole message to gsTxnRecv, as a reply to a request does.
 */
public class CmdTransfer {
    /** A pushed event (any code but 203100, 202110 and 301000). */
    public static void checkNotify(TreeNode msg) {
        UtilsApp.gsSwap().set("code", msg.get("sys_head.code"));
        UtilsApp.gsTxnRecv().replace(msg);
    }

    /** A pushed status or a notice (code 203100, 202110 or none). */
    public static void checkResp(TreeNode msg) {
        if (msg.get("sys_head.code").isEmpty()) return;
        UtilsApp.gsSwap().set("code", msg.get("sys_head.code"));
        UtilsApp.gsTxnRecv().replace(msg);
    }
}
