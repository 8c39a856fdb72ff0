/*
 * Commands send a string for a slot and view, and report completion through a settable
 * IAction.Delegate.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;

public interface ICommand {
    String type();
    int send(String cmdStr, TreeNode values, TreeNode atts, int slot, int vid, int flag);
    void onRequestCompleted(int ret,String msg);
    void setDelegate(IAction.Delegate d);
}
