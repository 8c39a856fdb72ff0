package com.mivenex.Cmd;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;
import com.mivenex.export.UtilsDialog;

/**
 * App update check on the server's answer ("body.vercode", "body.url"). A version code above the
 * app's own asks (the node's "info" code) to update; OK opens the download URL, and both buttons go
 * on. Without a newer version it goes on at once.
 */
public class ActionUpdateCheck extends ActionBase {
    protected int run() {
        TreeNode body = _pkg.has("body") ? _pkg.node("body") : _pkg;
        if (body.getLong("vercode") <= versionCode() || body.get("url").isEmpty())
            return next();
        final String url = body.get("url");
        UtilsDialog.showConfirmConfig(_cfg, new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startIntent(intent);
                answer(0, null);
            }
        }, answerOn(0));
        return 0;
    }

    static long versionCode() {
        try {
            ConfigActivity act = ConfigActivity.topActivity();
            return act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return Long.MAX_VALUE;
        }
    }
}
