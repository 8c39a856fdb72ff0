package com.mivenex.Cmd;

import com.allure.thirdpay.weixin.WXPay;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsVar;

/**
 * Pays an order through the payment app: the order is the server's answer in the parameters
 * ("body.payinfo", else "body"), its "sys_ssn" becomes the pay session that PayController polls.
 * A payment that the app reports done goes on (the server's pay check decides); any other outcome
 * clears the pending pay and stops with EC2100.
 */
public class ActionPayCall extends ActionBase {
    protected int run() {
        pay(fields(), _slot);
        return 0;
    }

    public static void pay(TreeNode pkg, final int slot) {
        TreeNode body = pkg.has("body") ? pkg.node("body") : pkg;
        TreeNode order = body.has("payinfo") ? body.node("payinfo") : body;
        UtilsVar.setPaySsn(body.get("sys_ssn"));
        UtilsVar.setPayJump("1");
        WXPay.pay(ConfigActivity.topActivity(), order.toJson(), new WXPay.PayCallback() {
            public void onSuccess() {
                CmdHelper.sendMessage(slot, 0, null);
            }

            public void onError(int code) {
                failed(slot);
            }

            public void onCancel() {
                failed(slot);
            }
        });
    }

    static void failed(int slot) {
        UtilsVar.setPayJump("0");
        UtilsVar.setPaySsn("");
        TreeNode rsp = new TreeNode();
        UtilsField.setRetCode(rsp, "EC2100");
        CmdHelper.sendMessage(slot, -1, rsp);
    }
}
