package com.mivenex.Utils;

import android.content.pm.PackageInfo;
import android.os.Build;

import com.mivenex.Data.DataHelper;

import java.util.Locale;

/**
 * The app's distribution: its name ("jbs", also the folder of its assets), version, language and
 * the URLs of its files, plus the phone brand checks the screen code needs.
 */
public class Distribute {
    public static String distribute() {
        return MyApplication.getInstance().distribute();
    }

    public static String getDistribute() {
        return distribute();
    }

    public static String getAppName() {
        MyApplication app = MyApplication.getInstance();
        return app.getApplicationInfo().loadLabel(app.getPackageManager()).toString();
    }

    /**
     * The package's versionName; "application.version" of the config when the package info can't
     * be read.
     */
    public static String getAppVersion() {
        try {
            MyApplication app = MyApplication.getInstance();
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            if (info.versionName != null) return info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return UtilsApp.gsAppCfg().get("application.version");
    }

    /**
     * The language chosen in the settings ("config.setting.lang"); "00" or none means the phone's
     * language.
     */
    public static String getLanguage() {
        String lang = "";
        try {
            lang = DataHelper.getcfg("config.setting.lang");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (lang == null || lang.isEmpty() || lang.equals("00"))
            lang = Locale.getDefault().getLanguage();
        return lang;
    }

    public static String getUrl() {
        return UtilsApp.gsAppCfg().get("application.distribute.url");
    }

    public static String getImageUrl() {
        return UtilsApp.gsAppCfg().get("application.distribute.image_url");
    }

    public static String getUpdateUrl() {
        return UtilsApp.gsAppCfg().get("application.distribute.update_url");
    }

    public static boolean isHuawei() {
        return Build.MANUFACTURER.equalsIgnoreCase("HUAWEI");
    }

    public static boolean isHonro() {
        return Build.MANUFACTURER.equalsIgnoreCase("HONOR");
    }

    public static boolean isOPPO() {
        return Build.MANUFACTURER.equalsIgnoreCase("OPPO");
    }

    public static boolean isVivo() {
        return Build.MANUFACTURER.equalsIgnoreCase("vivo");
    }

    public static boolean isSamsum() {
        return Build.MANUFACTURER.equalsIgnoreCase("samsung");
    }
}
