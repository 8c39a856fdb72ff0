/*
 * Stores the slot and config, reads the "method" and "mode" entries, and reports success on the
 * slot with the extra true flag whatever the method value is.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Utils.TreeNode;

public class ActionThirdAli implements IAction {
    protected int _slot;
    protected TreeNode _cfg;
    
    public String type() {
        return "fldcmp";
    }
    @Override
    public int execute(TreeNode widget, TreeNode transCfg, TreeNode msg, int slot, int vid) {
        String method = transCfg.get("method");
        String mode = transCfg.get("mode");
        _slot = slot;
        _cfg = transCfg;
        if (method.equals("bind")) {
            
        } else if (method.equals("login")) {
            
        } else if (method.equals("share")) {
            
        } else if (method.equals("pay")) {
        }
        // Status 0 is sent even when "method" matches none of the four names.
        CmdHelper.sendMessage(_slot,0,null, true);
        return 0;
    }

    @Override
    public void finish(TreeNode transCfg, TreeNode msg) {}
    
    /**
     * Handler bound to the main looper that reports status -1 on the stored slot whenever it
     * handles a message.
     */
    Handler hCall = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            CmdHelper.sendMessage(_slot,-1,null);
        }};

}
