package com.mivenex.Utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.mivenex.Activity.PushActivity;
import com.mivenex.Controller.ConfigActivity;

import java.io.InputStream;

/**
 * Lets the user pick a file with the system chooser; the top activity's onActivityResult
 * (RESULT_FILE) hands the pick to the Call.
 */
public class FileSelectUtils {
    public interface Call {
        void onFileSelect(Uri uri);
    }

    public static void getFile(Call call) {
        ConfigActivity act = ConfigActivity.topActivity();
        if (act == null) return;
        act._fileCall = call;
        PushActivity._fileCall = call;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        act.startActivityForResult(Intent.createChooser(intent, null), ConfigActivity.RESULT_FILE);
    }

    /** The picked file's content, null when it can't be opened. */
    public static InputStream getInput(Context context, Uri uri) {
        if (uri == null) return null;
        try {
            return context.getContentResolver().openInputStream(uri);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
