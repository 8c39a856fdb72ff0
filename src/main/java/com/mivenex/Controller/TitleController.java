package com.mivenex.Controller;

import android.content.Context;

/**
 * Titled service page: a form whose title is the "title" passed in, else the config's own.
 */
public class TitleController extends FormController {

    public TitleController(Context context) {
        super(context);
    }

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();
        String title = getParms("title");
        if (!title.isEmpty() && _titleView != null) {
            _titleView.setTitleText(title);
        }
    }
}
