package com.mivenex.Controller;

import android.content.Context;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

/**
 * Control screen of an anion (air purifier) device: shows the current device's state and follows
 * its updates; the config's buttons send the anion commands (cmd_anion).
 */
public class AnionController extends FormController {

    public AnionController(Context context) {
        super(context);
    }

    @Override
    protected TreeNode formData() {
        return UtilsField.curdev();
    }
}
