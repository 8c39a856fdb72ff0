package com.mivenex.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.MyApplication;
import com.mivenex.export.UtilsVar;
import com.mivenex.pushservice.PushService;

/**
 * Push registration. The push service (a stand-in here) hands out the token when the app
 * registers, and UtilsVar keeps it; once the main screen is up it is synchronised with the server
 * (actions.sys.sync_pushtoken, which sends 102106) while it is still unsent.
 */
public class PushUtils {
    public static final String CHANNEL_ID = "push";

    /**
     * Called once in the main process: registers with the push service, which hands out the
     * token, and makes the notification channel pushed messages use.
     */
    public static void initApplication(MyApplication app) {
        PushService.register(app, (chnl, token) -> {
            UtilsVar.setString("push.chnl", chnl);
            UtilsVar.setString("push.token", token);
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID,
                        NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
    }

    /**
     * Called when the main screen has loaded.
     */
    public static void mainRegPush() {
        if (UtilsVar.sendPushToken()) {
            CmdHelper.callAction("actions.sys.sync_pushtoken", -1, "");
        }
    }
}
