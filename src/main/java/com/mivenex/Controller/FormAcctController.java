package com.mivenex.Controller;

import android.content.Context;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;

/**
 * Account settings form: shows the signed-in user's account; the config's actions change it.
 */
public class FormAcctController extends FormController {

    public FormAcctController(Context context) {
        super(context);
    }

    @Override
    protected TreeNode formData() {
        return UtilsApp.getAcct();
    }
}
