package com.mivenex.Cmd;

import android.net.Uri;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.FileSelectUtils;
import com.mivenex.Utils.UtilsApp;

/**
 * Lets the user pick a file through FileSelectUtils. Its Uri goes to the swap field named "field"
 * (default "file.uri") and the chain goes on; no file stops it.
 */
public class ActionMngGetFile extends ActionBase {
    protected int run() {
        if (ConfigActivity.topActivity() == null)
            return stop("");
        FileSelectUtils.getFile(new FileSelectUtils.Call() {
            public void onFileSelect(Uri uri) {
                if (uri == null) {
                    answer(-1, null);
                    return;
                }
                String field = _cfg.get("field").isEmpty() ? "file.uri" : _cfg.get("field");
                UtilsApp.gsSwap().set(field, uri.toString());
                answer(0, null);
            }
        });
        return 0;
    }
}
