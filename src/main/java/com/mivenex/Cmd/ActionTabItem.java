/*
 * Switches the main activity to the tab index from the "tabidx" config entry, then reports success
 * on the caller's slot. Of the delegate callbacks, only exceptinExecute does anything: it forwards
 * the failing slot and message to the slot held in _slot2.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;

public class ActionTabItem implements IAction, IAction.Delegate {
    protected TreeNode _cfg;
    protected int _slot;
    protected TreeNode _msg;
    protected int _slot2;
    
    @Override
    public String type() {
        return "fldcmp";
    }
    @Override
    public int execute(TreeNode widget, TreeNode transCfg, TreeNode msg, int slot, int vid) {
        int index = transCfg.getInt("tabidx");
        // With no main activity registered, the tab switch is skipped, but success is still sent
        // below.
        if (null!=ConfigActivity._mainAct) {
            ConfigActivity._mainAct.setTabItem(index);
        }
        CmdHelper.sendMessage(slot,0,null);
        return 0;
    }
    
    @Override
    public void beginExecute(int slot, TreeNode rcvMsg) {}

    @Override
    public void endExecute(int slot, TreeNode rcvMsg) {}

    @Override
    public void exceptinExecute(int slot, TreeNode rcvMsg) {
        CmdHelper.sendMessage(_slot2,slot,rcvMsg);
    }

    @Override
    public void finishExecute(int slot, TreeNode rcvMsg) {}

    Handler tabHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
        CmdHelper.sendMessage(_slot,0,null);
    }};

    @Override
    public void finish(TreeNode transCfg, TreeNode msg) {}
}
