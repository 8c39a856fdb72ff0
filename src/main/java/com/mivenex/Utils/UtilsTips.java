/*
 * Shows one text banner at a time over the top of the current activity by adding a TextView to its
 * window's decor view. showTips builds the banner on the UI thread after removing the previous
 * one. The shared _tip field records which banner is current, so the delayed auto-hide and
 * hideTips act only on that one.
 */
package com.mivenex.Utils;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mivenex.Controller.ConfigActivity;

/** A tip banner at the top of the current screen, until a tap on it, 3 s, hideTips or the next tip. */
public class UtilsTips {
    /**
     * The banner now on screen, or null; hideTips clears it before removing the view, so a second
     * hideTips does nothing.
     */
    private static TextView _tip;

    public static void showTips(String text) {
        showTips("", Lang.get(text), "");
    }

    /** title and message are joined on the banner; the icon is drawn at its left when it loads. */
    public static void showTips(String title, Object msg, String icon) {
        Activity act = ConfigActivity.topActivity();
        if (act == null) return;
        act.runOnUiThread(() -> {
            hideTips();
            TextView tv = new TextView(act);
            String m = msg == null ? "" : String.valueOf(msg);
            tv.setText(title == null || title.isEmpty() ? m : title + "\n" + m);
            tv.setTextColor(Color.WHITE);
            tv.setBackgroundColor(0xE0303030);
            tv.setPadding(32, 24, 32, 24);
            tv.setOnClickListener(v -> hideTips());
            if (icon != null && !icon.isEmpty()) {
                android.graphics.drawable.Drawable d = ImageLoader.getDrawable(act, icon);
                if (d != null) {
                    d.setBounds(0, 0, 48, 48);
                    tv.setCompoundDrawables(d, null, null, null);
                    tv.setCompoundDrawablePadding(16);
                }
            }
            ViewGroup root = (ViewGroup) act.getWindow().getDecorView();
            root.addView(tv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
            _tip = tv;
            // The identity check stops an older banner's timer from hiding a newer one: if another
            // tip replaced this view within 3 s, _tip points to the new view and this callback
            // does nothing.
            tv.postDelayed(() -> { if (_tip == tv) hideTips(); }, 3000);
        });
    }

    public static void hideTips() {
        TextView tv = _tip;
        // Removal is posted to the view's own queue rather than done here. The parent is checked
        // again because the view may already have been removed by the time the post runs.
        _tip = null;
        if (tv != null && tv.getParent() != null) {
            tv.post(() -> {
                if (tv.getParent() != null) ((ViewGroup) tv.getParent()).removeView(tv);
            });
        }
    }
}
