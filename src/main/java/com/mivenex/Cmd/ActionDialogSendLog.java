package com.mivenex.Cmd;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.export.UtilsDialog;

import java.io.File;
import java.io.FileInputStream;

/**
 * Asks (the node's "info" code) whether to send the app log, then opens the mail app to
 * application.service.email with the log file "file" (log.txt by default, in the app's files
 * dir) as the text. Sending goes on; declining stops.
 */
public class ActionDialogSendLog extends ActionBase {
    protected int run() {
        UtilsDialog.showConfirmConfig(_cfg, send, answerOn(-1));
        return 0;
    }

    Handler send = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + UtilsApp.gsAppCfg().get("application.service.email")));
            intent.putExtra(Intent.EXTRA_SUBJECT, "log");
            intent.putExtra(Intent.EXTRA_TEXT, readLog());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            answer(startIntent(intent) ? 0 : -1, null);
        }
    };

    String readLog() {
        if (ConfigActivity.topActivity() == null)
            return "";
        File file = new File(ConfigActivity.topActivity().getFilesDir(), _cfg.get("file").isEmpty() ? "log.txt" : _cfg.get("file"));
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] b = new byte[(int) file.length()];
            int n = in.read(b);
            return n > 0 ? new String(b, 0, n, "UTF-8") : "";
        } catch (Exception e) {
            return "";
        }
    }
}
