package com.mivenex.Cmd;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import android.content.pm.PackageManager;

import com.mivenex.Controller.ConfigActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the Android permissions listed in "permissions" (comma separated, e.g.
 * android.permission.CAMERA) that are not granted yet, and goes on.
 */
public class ActionCmdPermission extends ActionBase {
    protected int run() {
        ConfigActivity act = ConfigActivity.topActivity();
        if (act == null)
            return stop("");
        List<String> ask = new ArrayList<>();
        for (String p : _cfg.get("permissions").split(",")) {
            p = p.trim();
            if (!p.isEmpty() && ContextCompat.checkSelfPermission(act, p) != PackageManager.PERMISSION_GRANTED)
                ask.add(p);
        }
        if (!ask.isEmpty())
            ActivityCompat.requestPermissions(act, ask.toArray(new String[0]), _cfg.getInt("request"));
        return next();
    }
}
