/*
 * Hands the config and view id to ControllerHelper.widgetControler and reports success on the slot
 * straight away. The delegate callbacks and finish do nothing.
 */
package com.mivenex.Cmd;

import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Callback;
import com.mivenex.Utils.TreeNode;

public class ActionWidgetControler implements IAction, IAction.Delegate {
    protected TreeNode _cfg;
    protected int _slot;
    protected int _slot2;
    /**
     * A single static alert callback, shared by all instances, whose execute ignores the chosen
     * index.
     */
    static Callback.Alert alertCallback = new Callback.Alert() {
                    @Override
                    public void execute(int index) {
                    }
                };

    public String type() {
        return "fldcmp";
    }

    @Override
    public int execute(TreeNode widget, TreeNode transCfg, TreeNode msg, int slot, int vid) {
        // Animation is on when "animated" is empty or positive. For example, "" and "1" animate,
        // and "0" does not.
        ControllerHelper.widgetControler(transCfg, vid, transCfg.get("animated").isEmpty() || transCfg.getInt("animated")>0);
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
    public void finish(TreeNode transCfg, TreeNode msg) {
    }
    
}
