package com.mivenex.Controller;

import android.content.Context;

/**
 * List whose rows are written in its config ("rows"): each row is shown with the cell widget and
 * its cell's own actions; replies with the list codes change it as in DataListController.
 */
public class FormListController extends DataListController {

    public FormListController(Context context) {
        super(context);
    }

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();
        setData(_vcfg.node("rows"));
    }
}
