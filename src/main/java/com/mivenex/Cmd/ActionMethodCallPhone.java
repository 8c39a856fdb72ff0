package com.mivenex.Cmd;

import android.content.Intent;
import android.net.Uri;

import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

/**
 * Opens the dialler with a number: the node's "phone", else the field it names under "field",
 * else the service number (runtime service_call, then application.service.call). No number stops.
 */
public class ActionMethodCallPhone extends ActionBase {
    protected int run() {
        fields();
        String tel = _cfg.get("phone");
        if (tel.isEmpty())
            tel = value(_cfg.get("field"));
        if (tel.isEmpty())
            tel = UtilsField.runtime().get("service_call");
        if (tel.isEmpty())
            tel = UtilsApp.gsAppCfg().get("application.service.call");
        if (tel.isEmpty())
            return stop(_cfg.get("code"));
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return startIntent(intent) ? next() : stop("");
    }
}
