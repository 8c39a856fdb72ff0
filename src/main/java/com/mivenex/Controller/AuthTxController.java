package com.mivenex.Controller;

import android.content.Context;
import android.view.Gravity;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.UtilsField;

/**
 * Grants or changes one authorisation (who may use the current device, and until when): the form
 * shows the authorisation passed in as fields; its submit action sends it. A successful reply
 * (txncode) closes the form, so the authorisation list gets the reply too; a failed one shows the
 * server's message and keeps the form open.
 */
public class AuthTxController extends FormController {

    public AuthTxController(Context context) {
        super(context);
    }

    @Override
    protected TreeNode formData() {
        return parms();
    }

    @Override
    public void onNotify(TreeNode config, TreeNode response) {
        String code = response.get("sys_head.code");
        if (code.isEmpty() || !code.equals(_vcfg.get("txncode"))) return;
        if (UtilsField.getSucceed(response, 1)) {
            ControllerHelper.popControler(this, true);
        } else {
            ToastUtil.makeText(UtilsField.getRetMsg(response), Gravity.CENTER);
        }
    }
}
