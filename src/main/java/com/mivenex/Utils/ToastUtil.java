/*
 * Shows short toasts on the application context and skips a null context or null or empty text.
 */
package com.mivenex.Utils;

import android.content.Context;
import android.widget.Toast;

/** Short messages on screen. */
public class ToastUtil {
    /**
     * Uses the application instance and leaves the toast at the platform's default position.
     */
    public static void makeText(String text, int duration) {
        makeText(MyApplication.getInstance(), text, duration, -1);
    }

    /** gravity -1 keeps the platform's place. */
    public static void makeText(Context context, String text, int duration, int gravity) {
        if (context == null || text == null || text.isEmpty()) return;
        Toast t = Toast.makeText(context.getApplicationContext(), text, duration);
        if (gravity != -1) t.setGravity(gravity, 0, 0);
        t.show();
    }
}
