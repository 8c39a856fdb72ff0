package com.mivenex.Controller;

import android.content.Context;

/**
 * Report screen: its didAppear query fetches the report, and the reply (txncode) fills the form.
 */
public class ReportController extends FormController {

    public ReportController(Context context) {
        super(context);
    }
}
