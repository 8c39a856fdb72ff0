package com.mivenex.Cmd;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.mivenex.Controller.ConfigActivity;

import java.io.File;

/**
 * Changes the user's avatar: takes a photo ("mode" camera) or picks one from the gallery. The top
 * screen crops it and uploads it (ConfigActivity.onActivityResult); the chain goes on once the
 * camera or gallery is open.
 */
public class ActionAvatar extends ActionBase {
    protected int run() {
        return start(ConfigActivity.REQUEST_CAPTURE, ConfigActivity.REQUEST_PICK) ? next() : stop("");
    }

    protected boolean start(int captureCode, int pickCode) {
        ConfigActivity act = ConfigActivity.topActivity();
        if (act == null)
            return false;
        Intent intent;
        int code;
        if (_cfg.get("mode").equals("camera")) {
            ConfigActivity._avatarPath = new File(act.getExternalCacheDir() != null ? act.getExternalCacheDir() : act.getCacheDir(),
                    "avatar_" + System.currentTimeMillis() + ".jpg");
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(ConfigActivity._avatarPath));
            code = captureCode;
        } else {
            intent = new Intent(Intent.ACTION_PICK);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            code = pickCode;
        }
        try {
            act.startActivityForResult(intent, code);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
