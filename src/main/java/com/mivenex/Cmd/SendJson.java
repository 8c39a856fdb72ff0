package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;

/**
 * Base of the JSON senders (SendTcp, SendHttps, ActionControler). The reply comes back through
 * onResponse (from UtilsMsg) or hCall, is parsed into recv, handed to the screens
 * (ControllerHelper.onNotify with the command node) and answered on the slot: to the delegate when
 * one is set, otherwise through CmdHelper with event 0 (the reply's ret_code tells success). Errors
 * (EC0120 unknown host, EC0121 timeout, EC0122 link closed, EC0124 no address, EC0177 HTTP
 * timeout) arrive in _code and end the slot through UtilsMsg.response; a reply that is not JSON
 * gives EC0123, and one that comes after _expire gives EC0121, the timeout.
 */
public class SendJson implements ICommand {
    protected IAction.Delegate _call = null;
    protected CmdRequest _req = null;
    protected TreeNode _cfg = null;
    protected TreeNode recv = null;
    protected int _mode = 0;
    protected int _slot = -1;
    protected int _vid = -1;

    public String type() {
        return "cmdtcp";
    }

    /**
     * The subclasses send: SendTcp over TCP, SendHttps over HTTPS, ActionControler for the forms.
     */
    public int send(String trcd, TreeNode cfg, TreeNode keys, int mode, int slot, int vid) {
        return -1;
    }

    /**
     * Called by UtilsMsg with the finished request; the answer is handled on the main looper. A
     * request without reply text carries an error code.
     */
    public void onResponse(CmdRequest req) {
        Message msg = new Message();
        msg.obj = req;
        msg.arg1 = req._rsp.isEmpty() ? 1 : 0;
        hCall.sendMessage(msg);
    }

    public Handler hCall = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            CmdRequest req = (CmdRequest) msg.obj;
            if (req == null) return;
            if (msg.arg1 != 0 || req._rsp.isEmpty()) {
                String code = !req._code.isEmpty() ? req._code
                        : (msg.arg1 != 0 && !req._rsp.isEmpty() ? req._rsp : "EC0121");
                onRequestCompleted(1, code);
                UtilsMsg.response(req._slot, req._mode, code);
                return;
            }
            // The slot gave up at _expire; a late reply is answered as the timeout.
            if (req._expire > 0 && System.currentTimeMillis() > req._expire) {
                onRequestCompleted(1, "EC0121");
                UtilsMsg.response(req._slot, req._mode, "EC0121");
                return;
            }
            recv = new TreeNode();
            if (!TreeJson.parse(recv, req._rsp)) {
                onRequestCompleted(1, "EC0123");
                UtilsMsg.response(req._slot, req._mode, "EC0123");
                return;
            }
            recv.set("req_rsp", "1");
            // a failed reply without its own message takes the language file's text for its code
            if (!UtilsField.getSucceed(recv, 1)) UtilsField.setRetCode(recv, UtilsField.getRetCode(recv));
            req._trecv = recv;
            UtilsApp.gsTxnRecv().replace(recv);
            // The screens and the config trees take the reply by its code (onNotifyData reads the
            // command node's "code").
            ControllerHelper.onNotify(_cfg != null ? _cfg : new TreeNode(), recv);
            onRequestCompleted(0, req._rsp);
            if (_call != null) {
                _call.finishExecute(0, recv);
            } else {
                CmdHelper.sendMessage(req._slot, 0, recv);
            }
        }
    };

    public void onRequestCompleted(int ret, String msg) {
    }

    public void setDelegate(IAction.Delegate d) {
        _call = d;
    }
}
