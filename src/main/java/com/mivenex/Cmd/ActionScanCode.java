package com.mivenex.Cmd;

import android.content.Intent;

import com.karics.library.zxing.android.CaptureActivity;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.Utils;
import com.mivenex.ViewCreator.IViewCreator;

/**
 * Scans a QR or bar code with the camera scanner, as the scan button does. The code is handed back
 * through the top screen's call view; it goes to the swap field "field" (default "scan.code") and
 * the chain goes on. No camera permission stops.
 */
public class ActionScanCode extends ActionBase {
    static final int REQUEST_CODE_SCAN = 0;

    protected int run() {
        final ConfigActivity act = ConfigActivity.topActivity();
        if (act == null || !Utils.canCamera(true))
            return stop("");
        act.setCallView(new IViewCreator() {
            public void setField(String code) {
                String field = _cfg.get("field").isEmpty() ? "scan.code" : _cfg.get("field");
                UtilsApp.gsSwap().set(field, code);
                answer(0, null);
            }
        });
        act.startActivityForResult(new Intent(act, CaptureActivity.class), REQUEST_CODE_SCAN);
        return 0;
    }
}
