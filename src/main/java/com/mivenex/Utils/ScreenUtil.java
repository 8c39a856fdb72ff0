package com.mivenex.Utils;

import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

/** Screen and system-bar sizes. screnWidth/screnHeight hold the last real size read. */
public class ScreenUtil {
    public static int screnWidth = 0;
    public static int screnHeight = 0;

    private static int dimen(Activity act, String name) {
        int id = act.getResources().getIdentifier(name, "dimen", "android");
        return id > 0 ? act.getResources().getDimensionPixelSize(id) : 0;
    }

    public static int getStatusBarHeight(Activity act) {
        return dimen(act, "status_bar_height");
    }

    public static int getNavHeight(Activity act) {
        return dimen(act, "navigation_bar_height");
    }

    /** The whole display's height in px, system bars included; also records the size. */
    public static int getScreenRealHeight(Activity act) {
        DisplayMetrics dm = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        screnWidth = dm.widthPixels;
        screnHeight = dm.heightPixels;
        return dm.heightPixels;
    }

    /** Whether the navigation bar takes space below the app now. */
    public static boolean isNavigationBarShowing(Activity act) {
        Point real = new Point(), app = new Point();
        act.getWindowManager().getDefaultDisplay().getRealSize(real);
        act.getWindowManager().getDefaultDisplay().getSize(app);
        return real.y - app.y > 0;
    }

    /** The global setting that says whether the phone hides its navigation bar (by maker). */
    public static String getDeviceInfo() {
        String brand = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        if (brand.contains("huawei") || brand.contains("honor")) return "navigationbar_is_min";
        if (brand.contains("xiaomi")) return "force_fsg_nav_bar";
        if (brand.contains("vivo") || brand.contains("oppo")) return "navigation_gesture_on";
        return "navigationbar_is_min";
    }

    /** Whether the phone runs full-screen gestures instead of a navigation bar. */
    public static boolean showFullScreen() {
        try {
            return Settings.Global.getInt(MyApplication.getInstance().getContentResolver(), getDeviceInfo(), 0) != 0;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
