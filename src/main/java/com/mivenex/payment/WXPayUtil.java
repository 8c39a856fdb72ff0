package com.mivenex.payment;

import com.mivenex.Cmd.SendAction;

/**
 * WeChat payment return: the app has come back from the pay app, so the outcome is asked of the
 * server (actions.manager.pay.query_result); the reply, not the pay app, decides.
 */
public class WXPayUtil {
    public static void payRsp() {
        SendAction.payCallQry(null);
    }
}
