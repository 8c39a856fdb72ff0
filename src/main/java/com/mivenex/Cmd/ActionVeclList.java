/*
 * Creates a new VeclListController on the main activity, loads it, sets its title and adds it to
 * the top activity as a widget. execute sends nothing on the slot itself. The stored _slot is
 * answered only through finishExecute or exceptinExecute, which forward the child's slot and
 * message.
 */
package com.mivenex.Cmd;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.VeclListController;
import com.mivenex.Utils.TreeNode;

public class ActionVeclList implements IAction, IAction.Delegate{
    protected TreeNode _cfg;
    TreeNode _widget;
    protected int _slot;
    protected int _vid;
    
    
    public String type() {
        return "if";
    }
    @Override
    public int execute(TreeNode widget, TreeNode cfg, TreeNode msg, int slot, int vid) {
        _cfg = cfg;
        _slot = slot;
        _vid = vid;
        _widget = widget;
        
        // A fresh controller is built on every execute.
        VeclListController VLController = new VeclListController(MainActivity._mainAct);
        VLController.viewDidLoad();
        VLController.setTitle("VeclListController");
        ConfigActivity.topActivity().addWidget(VLController, true);
        return 0;
    }

    @Override
    public void beginExecute(int slot, TreeNode rcvMsg) {}
    @Override
    public void endExecute(int slot, TreeNode rcvMsg) {}
    @Override
    public void finishExecute(int slot, TreeNode rcvMsg) {
        CmdHelper.sendMessage(_slot,slot,rcvMsg);
    }
    @Override
    public void exceptinExecute(int slot, TreeNode rcvMsg) {
        CmdHelper.sendMessage(_slot,slot,rcvMsg);
    }
    @Override
    public void finish(TreeNode cfg, TreeNode msg) {}
}
