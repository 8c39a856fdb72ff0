/*
 * Registers the app's push token with the server for the logged-in user through one shared, lazily
 * created instance. execute takes its own slot with this object as delegate and sends the
 * registration on it. finishExecute or exceptinExecute then deletes that slot and answers the
 * caller's slot, and finish marks the token as sent.
 */
package com.mivenex.Cmd;

import android.util.Log;

import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsVar;

public class ActionDevicePushReg implements IAction, IAction.Delegate {
    public static ActionDevicePushReg gsActionPushReg = null;
    TreeNode _cfg;
    int _slot;
    int _vid;
    int _cslot;

    public static ActionDevicePushReg instance() {
        if (gsActionPushReg == null) {
            gsActionPushReg = new ActionDevicePushReg();
        }
        return gsActionPushReg;
    }

    public String type() {
        return "";
    }

    public int execute(TreeNode ctx, TreeNode cfg, TreeNode pkg, int slot, int vid) {
        // tid is only written to the log below.
        String tid = UtilsField.getPushReg();
        _cfg = cfg;
        // A new slot is taken for this delegate; finishExecute and exceptinExecute free it and
        // hand the reply on to the caller's slot.
        _slot = CmdHelper.getSlot(this, false);
        _cslot = slot;
        _vid = vid;
        UtilsField.getPushInfo();
        try {
            // When no token needs sending, the slot just taken is deleted and the caller gets 0. A
            // missing login gives -1 instead.
            if (!UtilsVar.sendPushToken()) {
                CmdHelper.delSlot(_slot);
                CmdHelper.sendMessage(slot, 0, null);
                return 0;
            }
            if (UtilsField.uid().isEmpty()) {
                Log.e("pushAction", "ActionPushReg not login" + UtilsVar.pushToken());
                CmdHelper.delSlot(_slot);
                CmdHelper.sendMessage(slot, -1, null);
                return 0;
            } else {
                Log.e("pushAction", "ActionPushReg login" + UtilsVar.pushToken());
            }
            // A null package, or one without pushid, is replaced by a fresh node. The fields below
            // overwrite any existing values either way.
            if (pkg == null || pkg.get("pushid").isEmpty()) {
                pkg = new TreeNode();
            }
            pkg.set("luid", UtilsField.uid());
            pkg.set("pushchnl", UtilsVar.pushChnl());
            pkg.set("pushid", UtilsVar.pushToken());
            pkg.set("timezone", DateTime.timezone() + "");
            Log.e("pushuid : %s", tid);

            // Sent with mode 1 on this object's own slot, so the reply reaches this delegate and
            // not the caller directly.
            Command.sendTcp("102106", cfg, pkg, 1, _slot, vid);
        } catch (NullPointerException ex) {
            // A NullPointerException here returns 0 and leaves both slots as they are.
            return 0;
        }
        return 0;
    }

    public void beginExecute(int state, TreeNode data) {

    }

    public void endExecute(int state, TreeNode data) {

    }

    /**
     * The value received as slot is passed on as the state for the caller's slot.
     */
    public void finishExecute(int slot, TreeNode rsp) {
        CmdHelper.delSlot(_slot);
        CmdHelper.sendMessage(_cslot, slot, rsp);
    }

    public void exceptinExecute(int state, TreeNode data) {
        CmdHelper.delSlot(_slot);
        CmdHelper.sendMessage(_cslot, -1, data);
    }

    public void finish(TreeNode ctx, TreeNode rsp) {
        UtilsVar.setPushTokenSend();
        Log.e("pushupd", UtilsVar.pushChnl());
    }

}
