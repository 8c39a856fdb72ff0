package com.mivenex.Controller;

import android.content.Context;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

/**
 * Maintenance screen of the current device: shows the device, and the maintenance data its
 * didAppear query returns (txncode).
 */
public class MaintainController extends FormController {

    public MaintainController(Context context) {
        super(context);
    }

    @Override
    protected TreeNode formData() {
        return UtilsField.curdev();
    }
}
