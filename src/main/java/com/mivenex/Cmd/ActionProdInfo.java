package com.mivenex.Cmd;

import android.content.pm.PackageInfo;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.ViewCreator.ViewHelper;

/**
 * Puts the app's product information (name, version name and code) into the swap area under
 * "prod" and on the screen, and goes on.
 */
public class ActionProdInfo extends ActionBase {
    protected int run() {
        TreeNode prod = UtilsApp.gsSwap().node("prod");
        prod.set("name", Distribute.getAppName());
        try {
            ConfigActivity act = ConfigActivity.topActivity();
            PackageInfo info = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
            prod.set("version", info.versionName);
            prod.set("vercode", "" + info.versionCode);
        } catch (Exception e) {
        }
        ViewHelper.updateField(_vid, UtilsApp.gsSwap());
        return next();
    }
}
