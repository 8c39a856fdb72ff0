/*
 * Stand-in for the picker library com.bigkoo.pickerview, which no reachable registry serves.
 * The shared part of its pickers: a dialog with a title, the picker's wheels, and Cancel / OK
 * buttons; OK reports the choice, Cancel (or a tap outside, where allowed) reports a cancel.
 */
package com.bigkoo.pickerview;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class BasePickerView {
    protected final Context context;
    protected final LinearLayout wheels;
    private final Dialog dialog;
    private final TextView title;

    protected BasePickerView(Context context, String titleText, boolean outSideCancelable) {
        this.context = context;
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(context);
        Button cancel = new Button(context);
        cancel.setText(android.R.string.cancel);
        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        title.setText(titleText == null ? "" : titleText);
        Button ok = new Button(context);
        ok.setText(android.R.string.ok);
        bar.addView(cancel);
        bar.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        bar.addView(ok);
        wheels = new LinearLayout(context);
        wheels.setGravity(Gravity.CENTER);
        root.addView(bar);
        root.addView(wheels);
        dialog = new Dialog(context);
        dialog.setContentView(root);
        dialog.setCanceledOnTouchOutside(outSideCancelable);
        dialog.setOnCancelListener(d -> onCancel());
        cancel.setOnClickListener(v -> dialog.cancel());
        ok.setOnClickListener(v -> {
            dialog.dismiss();
            onSubmit(v);
        });
    }

    protected abstract void onSubmit(View v);

    protected void onCancel() {
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }
}
