package com.mivenex.Cmd;

import android.content.Intent;
import android.net.Uri;

import com.mivenex.Utils.UtilsApp;

/**
 * Opens the mail app to write to the node's "email" (else the field named by "field", else
 * application.service.email), with the "subject" and "body" texts. No address stops.
 */
public class ActionMethodEmail extends ActionBase {
    protected int run() {
        fields();
        String to = _cfg.get("email");
        if (to.isEmpty())
            to = value(_cfg.get("field"));
        if (to.isEmpty())
            to = UtilsApp.gsAppCfg().get("application.service.email");
        if (to.isEmpty())
            return stop(_cfg.get("code"));
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        intent.putExtra(Intent.EXTRA_SUBJECT, text("subject"));
        intent.putExtra(Intent.EXTRA_TEXT, text("body"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return startIntent(intent) ? next() : stop("");
    }
}
