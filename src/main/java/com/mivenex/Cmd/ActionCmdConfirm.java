/*
 * Shows a confirmation dialog built from the return code and message of a reply package, then
 * answers the command slot with the user's choice. execute keeps the slot, config and view id in
 * fields that the two main-thread handlers and the delegate callbacks read later, so one instance
 * serves one pending slot at a time. The delegate's finish and exception callbacks forward their
 * state and data to that slot and then remove it.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsDialog;

public class ActionCmdConfirm implements IAction, IAction.Delegate {
    protected int _slot;
    protected TreeNode _cfg;
    protected int _vid;

    public String type() {
        return "fldcmp";
    }

    /**
     * Returns 0 at once. The slot is only answered later, when the dialog fires the confirm or
     * cancel handler.
     */
    public int execute(TreeNode ctx, TreeNode cfg, TreeNode pkg, int slot, int vid) {
        String code = UtilsField.getRetCode(pkg);
        String msg = UtilsField.getRetMsg(pkg);
        String ok = Lang.get("lang.bluetooth.usebt");
        String cancel = Lang.get("lang.common.keys.cancel");
        // The localized hint goes on its own line after the server message, so the dialog body
        // shows the message first and the hint below it.
        msg += "\n" + Lang.get("lang.bluetooth.sendbt");
        _cfg = cfg;
        _slot = slot;
        _vid = vid;
        UtilsDialog.showConfirm(null, code, msg, ok, cancel, confirmHandler, cancelHandler);
        return 0;
    }

    /**
     * Confirm answers the slot with state 0, cancel with -1, both with null data, and neither
     * removes the slot.
     */
    Handler confirmHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            CmdHelper.sendMessage(_slot, 0, null);
        }
    };
    Handler cancelHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            CmdHelper.sendMessage(_slot, -1, null);
        }
    };

    public void beginExecute(int state, TreeNode data) {

    }

    public void endExecute(int state, TreeNode data) {

    }

    /**
     * Unlike the dialog handlers, this path deletes the slot after answering it.
     */
    public void finishExecute(int state, TreeNode data) {
        CmdHelper.sendMessage(_slot, state, data);
        CmdHelper.delSlot(_slot);
    }

    public void exceptinExecute(int state, TreeNode data) {
        CmdHelper.sendMessage(_slot, state, data);
        CmdHelper.delSlot(_slot);
    }

    public void finish(TreeNode ctx, TreeNode rsp) {
    }

}
