/*
 * Contract for config-driven actions. execute takes a widget, two config nodes, a reply slot and a
 * view id, and returns a status. Delegate lets a running command report begin, end, finish and
 * exception events, each with a slot and a node.
 */
package com.mivenex.Cmd;

import android.content.Intent;

import com.mivenex.Utils.TreeNode;

public interface IAction {
    public interface Notify {
        void nofity(int ret, TreeNode data);
    }

    public interface Response {
        void nofity(int ret, Intent data);
    }
    
    interface Delegate {
        void beginExecute(int slot,TreeNode param);
        void endExecute(int slot,TreeNode param);
        void finishExecute(int slot, TreeNode param);
        void exceptinExecute(int slot, TreeNode param);
    }
    
    final static String _trans = "";

    String type();
    int execute(TreeNode widget, TreeNode from, TreeNode to, int slot, int vid);
    void finish(TreeNode from, TreeNode to);
}
