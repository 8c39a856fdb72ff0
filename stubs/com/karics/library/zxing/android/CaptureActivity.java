/*
 * Stand-in for the camera QR/bar-code scanner activity (library not served; no camera here).
 * It returns the code it is given: the "codedContent" extra of the intent that started it, or the
 * code a test set with setNextCode. The result carries it under "codedContent"; without a code the
 * scan is cancelled.
 */
package com.karics.library.zxing.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CaptureActivity extends Activity {
    public static final String DECODED_CONTENT_KEY = "codedContent";

    private static String _nextCode = null;

    public static void setNextCode(String code) {
        _nextCode = code;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String code = getIntent() != null ? getIntent().getStringExtra(DECODED_CONTENT_KEY) : null;
        if (code == null) {
            code = _nextCode;
            _nextCode = null;
        }
        if (code != null) {
            Intent data = new Intent();
            data.putExtra(DECODED_CONTENT_KEY, code);
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
