/*
 * The constructor builds the whole popup in code once: a vertical white list of two rows that
 * report their choice as soon as they are tapped, seven weekday check boxes, and an OK button that
 * folds the ticked boxes into the weekday mask. Everything sits in one PopupWindow that showPopup
 * places at the bottom of the given parent. Because the views are built once, ticked boxes keep
 * their state between showings. Taps before a listener is set do nothing.
 */
package com.mivenex.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mivenex.Utils.Lang;
import com.mivenex.View.MyRelativeLayout;

/**
 * Bottom popup that picks a remind cycle: every day, one time, or a set of weekdays. The choice is
 * reported through obtainMessage: (-1, "") every day, (-2, "") one time, (0, mask) weekdays where
 * bit 0 is day 1 (w1) … bit 6 is day 7 (w7). The caller dismisses it.
 */
public class SelectRemindCyclePopup {

    public interface SelectRemindCyclePopupOnClickListener {
        void obtainMessage(int type, String value);
    }

    private final Context mContext;
    private final PopupWindow mPopup;
    /**
     * Index i is weekday w(i+1) and also bit i of the reported mask, so this order fixes the mask
     * layout.
     */
    private final CheckBox[] mDays = new CheckBox[7];
    private SelectRemindCyclePopupOnClickListener mListener;

    public SelectRemindCyclePopup(Context context) {
        mContext = context;
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        root.addView(item(Lang.get("lang.device.schedule.wall"), -1));
        root.addView(item(Lang.get("lang.device.schedule.one"), -2));
        for (int i = 0; i < 7; i++) {
            CheckBox cb = new CheckBox(context);
            cb.setText(Lang.get("lang.device.schedule.w" + (i + 1)));
            cb.setTextColor(Color.BLACK);
            mDays[i] = cb;
            root.addView(cb);
        }
        Button ok = new Button(context);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int mask = 0;
                for (int i = 0; i < 7; i++) {
                    // For example, ticking w1 and w3 gives 1 | 4 = 5, which is reported as "5".
                    if (mDays[i].isChecked()) mask |= 1 << i;
                }
                // No day ticked leaves the popup open.
                if (mask != 0 && mListener != null) {
                    mListener.obtainMessage(0, String.valueOf(mask));
                }
            }
        });
        root.addView(ok);

        // Focusable, with outside touch on and a background drawable set, so a tap outside the
        // popup closes it.
        mPopup = new PopupWindow(root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        mPopup.setOutsideTouchable(true);
    }

    /**
     * The row reports its fixed type with an empty value and ignores the check boxes.
     */
    private TextView item(String text, final int type) {
        TextView tv = new TextView(mContext);
        tv.setText(text);
        tv.setTextColor(Color.BLACK);
        tv.setTextSize(16);
        tv.setPadding(32, 24, 32, 24);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) mListener.obtainMessage(type, "");
            }
        });
        return tv;
    }

    public void setOnSelectRemindCyclePopupListener(SelectRemindCyclePopupOnClickListener listener) {
        mListener = listener;
    }

    public void showPopup(MyRelativeLayout parent) {
        mPopup.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }

    /**
     * The isShowing check makes calling this on a hidden popup harmless.
     */
    public void dismiss() {
        if (mPopup.isShowing()) mPopup.dismiss();
    }
}
