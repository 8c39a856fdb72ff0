package com.mivenex.Cmd;

import android.content.Intent;
import android.net.Uri;

/**
 * Hands the current device's position (or the parameters' "lat"/"lng") to the map app to navigate
 * there, through the same geo intent as the map screen. No position stops.
 */
public class ActionMapNavi extends ActionBase {
    protected int run() {
        fields();
        String geo = ActionMapOpen.position(_pkg);
        if (geo.isEmpty())
            return stop(_cfg.get("code"));
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + geo + "?q=" + geo));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return startIntent(intent) ? next() : stop("");
    }
}
