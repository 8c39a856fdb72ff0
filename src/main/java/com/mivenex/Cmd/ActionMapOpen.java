package com.mivenex.Cmd;

import android.content.Intent;
import android.net.Uri;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

/**
 * Shows the current device's last position (or the parameters' "lat"/"lng") in the map app, as
 * the map screen's geo intent does. No position stops.
 */
public class ActionMapOpen extends ActionBase {
    protected int run() {
        fields();
        String geo = position(_pkg);
        if (geo.isEmpty())
            return stop(_cfg.get("code"));
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + geo));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return startIntent(intent) ? next() : stop("");
    }

    /**
     * "lat,lng" from the parameters, else from the current device's lloc; "" when neither has one.
     */
    static String position(TreeNode pkg) {
        if (!pkg.get("lat").isEmpty() && !pkg.get("lng").isEmpty())
            return pkg.get("lat") + "," + pkg.get("lng");
        TreeNode dev = UtilsField.curdev();
        if (dev == null || dev.get("lloc.lat").isEmpty() || dev.get("lloc.lat").equals("0"))
            return "";
        return dev.get("lloc.lat") + "," + dev.get("lloc.lng");
    }
}
