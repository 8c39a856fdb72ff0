package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;

public class SendSms implements ICommand {
    private IAction.Delegate _call;
    
    public SendSms() {
    }

    public String type() {
        return "cmdtcp";
    }
    @Override
    public int send(String cmdStr, TreeNode values, TreeNode atts, int slot, int vid, int flag) {
        // Only tells the delegate the command began, with slot 0 and the attributes, and always
        // returns 0.
        if (_call!=null)
            _call.beginExecute(0, atts);
        return 0;
    }
    @Override
    public void setDelegate(IAction.Delegate d) {
        _call = d;
    }
    @Override
    public void onRequestCompleted(int ret, String msg) {
        if (_call!=null)
            _call.finishExecute(ret, UtilsApp.gsTxnRecv());
    }
}
