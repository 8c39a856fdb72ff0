package com.mivenex.Controller;

import android.content.Context;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.ViewHelper;

/**
 * Tab page of the main screen: the widget tree of its tab config showing the current device,
 * refreshed on every status update.
 */
public class TabItemController extends FormController {

    public TabItemController(Context context) {
        super(context);
    }

    @Override
    public void viewDidLoad() {
        _loaded = 0;
        findView();
        loadView(0);
        initFormTitleView();
        setBackground("tab");
    }

    @Override
    public void onResize() {
        onResizeView(0);
        setBackground("tab");
        ViewHelper.onResize(_vid);
    }

    @Override
    protected TreeNode formData() {
        return UtilsField.curdev();
    }
}
