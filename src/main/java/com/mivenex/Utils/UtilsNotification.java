/*
 * Posts one system notification per call from a pushed event body: it makes sure the channel
 * exists, picks the title and text, and attaches a tap action that opens the main screen's class
 * when one is registered. Each call takes a new id, so notifications pile up instead of replacing
 * each other.
 */
package com.mivenex.Utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.mivenex.Controller.ConfigActivity;

/**
 * A pushed event (code 301000) as a system notification: body.title and body.msg (or the
 * language text of body.ret_msg), opening the app's main screen when tapped.
 */
public class UtilsNotification {
    private static final String CHANNEL = "1";
    /**
     * Next notification id, raised after each post: the first is 1000, the next 1001.
     */
    private static int _id = 1000;

    public static void send(TreeNode body) {
        MyApplication app = MyApplication.getInstance();
        if (app == null || body == null) return;
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Android accepts creating a channel that already exists, so repeating this on each send
        // keeps the channel present before the first post.
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, Lang.get("lang.sys.notify.channel"), NotificationManager.IMPORTANCE_DEFAULT));
        String title = body.get("title");
        String msg = body.get("msg");
        // An empty msg falls back to the language text of ret_msg. The title is translated as
        // well, with lang.sys.notify.title used when it is empty.
        if (msg.isEmpty()) msg = Lang.get(body.get("ret_msg"));
        Notification.Builder b = new Notification.Builder(app, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title.isEmpty() ? Lang.get("lang.sys.notify.title") : Lang.get(title))
                .setContentText(msg)
                .setAutoCancel(true);
        // Without a registered main screen the notification has no tap action; FLAG_IMMUTABLE is
        // required for pending intents from Android 12 on.
        if (ConfigActivity._mainAct != null) {
            Intent intent = new Intent(app, ConfigActivity._mainAct.getMainClass());
            b.setContentIntent(PendingIntent.getActivity(app, 0, intent, PendingIntent.FLAG_IMMUTABLE));
        }
        nm.notify(_id++, b.build());
    }
}
