package com.mivenex.Cmd;

import android.telephony.SmsManager;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

public class SendSms implements ICommand {
    private IAction.Delegate _call;
    
    public SendSms() {
    }

    public String type() {
        return "cmdtcp";
    }
    @Override
    public int send(String cmdStr, TreeNode values, TreeNode atts, int slot, int vid, int flag) {
        // Tells the delegate the command began, with slot 0 and the attributes, then texts the code
        // to the current device's SIM number; the result code goes to onRequestCompleted. Always
        // returns 0.
        if (_call!=null)
            _call.beginExecute(0, atts);
        TreeNode dev = UtilsField.curdev();
        try {
            SmsManager.getDefault().sendTextMessage(dev.get("sim"), null, cmdStr, null, null);
            onRequestCompleted(0, cmdStr);
        } catch (Exception e) {
            onRequestCompleted(1, "EC0110");
        }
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
