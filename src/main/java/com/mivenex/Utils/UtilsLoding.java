package com.mivenex.Utils;

import android.app.Dialog;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivenex.Controller.ConfigActivity;

/**
 * The waiting indicator of one screen: a spinner in a small dialog, with an optional text line
 * (addText) that the loading steps report into. initFlag clears the text for the next load.
 */
public class UtilsLoding {
    private final ConfigActivity _act;
    private Dialog _dialog;
    private TextView _text;

    public UtilsLoding(ConfigActivity act) {
        _act = act;
    }

    public void initLoadView() {
        if (_dialog != null) return;
        LinearLayout box = new LinearLayout(_act);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(40, 40, 40, 40);
        box.addView(new ProgressBar(_act));
        _text = new TextView(_act);
        _text.setGravity(Gravity.CENTER);
        box.addView(_text);
        _dialog = new Dialog(_act);
        _dialog.setCancelable(false);
        _dialog.setContentView(box);
    }

    public void showWaiting() {
        initLoadView();
        if (!_act.isFinishing() && !_dialog.isShowing()) _dialog.show();
    }

    public void hideWaiting() {
        if (_dialog != null && _dialog.isShowing()) _dialog.dismiss();
    }

    /** Loading steps report from worker threads (ConnTcp), so the text is set on the UI thread. */
    public void addText(final String text) {
        _act.runOnUiThread(new Runnable() {
            public void run() {
                initLoadView();
                _text.setText(Lang.get(text));
            }
        });
    }

    public void initFlag() {
        if (_text != null) _text.setText("");
    }
}
