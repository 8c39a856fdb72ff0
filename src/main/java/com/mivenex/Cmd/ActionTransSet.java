/*
 * Replaces the transaction node named by the "field" config entry with the incoming message, then
 * asks the controllers to update. It always reports success on the slot, also when the message is
 * null or the field is empty and nothing is stored. The delegate and finish callbacks do nothing.
 */
package com.mivenex.Cmd;

import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;

public class ActionTransSet implements IAction, IAction.Delegate {
    int _slot;
    int _vid;
    TreeNode _cfg;
    
    @Override
    public String type() {
        return "";
    }
    @Override
    public int execute(TreeNode from, TreeNode to, TreeNode msg, int slot, int vid) {
        String field = to.get("field");
        if (msg != null && !field.isEmpty()) {
            // 更新 txn
            UtilsApp.gsTrans().node(field).replace(msg);
            // 更新视图
            ControllerHelper.sendUpdate(0,null);
        }
        
        CmdHelper.sendMessage(slot,0,null);
        return 0;
    }

    @Override
    public void beginExecute(int slot, TreeNode msg) {}
    @Override
    public void endExecute(int slot, TreeNode msg) {}
    @Override
    public void exceptinExecute(int slot, TreeNode msg) {}
    @Override
    public void finishExecute(int slot, TreeNode msg) {}
    @Override
    public void finish(TreeNode transCfg, TreeNode msg) {}

}
