package com.mivenex.Controller;

import android.content.Context;
import android.view.Gravity;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

/**
 * Sign-in screen, shown on the login layer. Opened by name only (showLogin), it loads the app's
 * widget.model.login form itself; its login button runs the config's login action. The reply to
 * that request (the form's txncode) either signs the user in (the reply's body becomes the runtime:
 * uid, ssk, roles, settings) and returns to the main screen, or
 * shows the server's reason and keeps the form.
 */
public class LoginController extends FormController {

    public LoginController(Context context) {
        super(context);
    }

    @Override
    public void viewDidLoad() {
        if (_cfg == null) {
            _cfg = _vcfg = UtilsApp.gsAppCfg().node("widget.model.login");
        }
        super.viewDidLoad();
    }

    @Override
    public void onNotify(TreeNode config, TreeNode response) {
        String code = response.get("sys_head.code");
        if (code.isEmpty() || !code.equals(_vcfg.get("txncode"))) return;
        if (UtilsField.getSucceed(response, 1)) {
            UtilsField.setRuntime(response.node("body"));
            UtilsField.setLogin(1);
            UtilsField.save();
            ConfigActivity.topActivity().showMain();
        } else {
            ToastUtil.makeText(UtilsField.getRetMsg(response), Gravity.CENTER);
        }
    }
}
