package com.mivenex.Controller;

import android.content.Context;

import com.mivenex.Utils.TreeNode;

/**
 * Detail of one module: shows the row the module list passed in as fields.
 */
public class ModelInfoController extends FormController {

    public ModelInfoController(Context context) {
        super(context);
    }

    @Override
    protected TreeNode formData() {
        return parms();
    }
}
