package com.mivenex.Cmd;

import android.content.Intent;
import android.net.Uri;

/**
 * Opens the node's "url" (else the URL in the field named by "field") in the browser. No URL
 * stops.
 */
public class ActionMethodOpenUrl extends ActionBase {
    protected int run() {
        fields();
        String url = _cfg.get("url");
        if (url.isEmpty())
            url = value(_cfg.get("field"));
        if (url.isEmpty())
            return stop(_cfg.get("code"));
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return startIntent(intent) ? next() : stop("");
    }
}
