package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Controller.ControllerHelper;
import com.mivenex.export.UtilsDialog;
import com.mivenex.export.UtilsVar;

/**
 * Tells the pay result of the server's answer: paid ("pay_flg" S) shows lang.usr.pay.success,
 * closes the pay screen and goes on; unpaid shows lang.usr.pay.fail and stops.
 */
public class ActionPayResult extends ActionBase {
    protected int run() {
        String flag = _pkg.get("body.pay_flg").isEmpty() ? _pkg.get("pay_flg") : _pkg.get("body.pay_flg");
        if (ActionPayCheck.paid(flag)) {
            UtilsVar.setPaySsn("");
            UtilsDialog.showAlert("lang.usr.pay.success", done);
        } else {
            UtilsDialog.showAlert("lang.usr.pay.fail", answerOn(-1));
        }
        return 0;
    }

    Handler done = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            ControllerHelper.popControler(true);
            answer(0, null);
        }
    };
}
