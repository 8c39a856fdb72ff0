package com.mivenex.Cmd;

import com.mivenex.export.UtilsVar;

/**
 * Reads the server's pay check in the parameters: "body.pay_flg" S means paid, which ends the pay
 * session and goes on; anything else is unpaid and stops with EC2100.
 */
public class ActionPayCheck extends ActionBase {
    protected int run() {
        if (paid(_pkg.get("body.pay_flg").isEmpty() ? _pkg.get("pay_flg") : _pkg.get("body.pay_flg"))) {
            UtilsVar.setPaySsn("");
            return next();
        }
        return stop("EC2100");
    }

    static boolean paid(String flag) {
        return flag.equals("S");
    }
}
