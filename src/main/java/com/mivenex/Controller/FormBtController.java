package com.mivenex.Controller;

import android.content.Context;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

/**
 * Bluetooth single-control form: shows the current device's state and follows its updates; the
 * config's buttons send the device commands over BLE (cmdbt).
 */
public class FormBtController extends FormController {

    public FormBtController(Context context) {
        super(context);
    }

    @Override
    protected TreeNode formData() {
        return UtilsField.curdev();
    }
}
