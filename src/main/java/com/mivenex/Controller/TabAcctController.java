package com.mivenex.Controller;

import android.content.Context;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;

/**
 * Account tab of the main screen: its widget tree shows the signed-in user's account.
 */
public class TabAcctController extends TabItemController {

    public TabAcctController(Context context) {
        super(context);
    }

    @Override
    protected TreeNode formData() {
        return UtilsApp.getAcct();
    }
}
