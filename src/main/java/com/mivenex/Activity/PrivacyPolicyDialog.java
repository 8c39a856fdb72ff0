/*
 * Shows a dialog with a web view and two buttons, all labelled from the language table. The web
 * view shows the configured policy page, or inline HTML text when no address is configured. Each
 * button closes the dialog before it tells the listener, so whatever the listener does next runs
 * after the dialog is gone.
 */
package com.mivenex.Activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.mivenex.Utils.Lang;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.jbs.R;

/**
 * Asks the user to agree to the privacy policy ("widget.agreement.privacy" of the config, or the
 * "lang.web.privacy.message" text). The listener gets the answer; the dialog can't be cancelled
 * otherwise.
 */
public class PrivacyPolicyDialog extends Dialog {
    public interface OnPrivacyPolicyListener {
        void onAgree();
        void onDisagree();
    }

    private final OnPrivacyPolicyListener _listener;

    public PrivacyPolicyDialog(Context context, OnPrivacyPolicyListener listener) {
        super(context);
        _listener = listener;
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_privacy);
        setTitle(Lang.get("lang.web.privacy.title"));
        WebView web = findViewById(R.id.webview);
        String url = UtilsApp.gsAppCfg().get("widget.agreement.privacy");
        // Any non-empty config value is loaded as a page address; an empty one falls back to the
        // language text.
        if (!url.isEmpty()) {
            web.loadUrl(url);
        } else {
            // With a null base URL the text is rendered as a standalone HTML document in UTF-8.
            web.loadDataWithBaseURL(null, Lang.get("lang.web.privacy.message"), "text/html", "UTF-8", null);
        }
        Button ok = findViewById(R.id.ok);
        Button cancel = findViewById(R.id.cancel);
        ok.setText(Lang.get("lang.web.privacy.ok"));
        cancel.setText(Lang.get("lang.web.privacy.cancel"));
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener may be null; either button still closes the dialog without
                // reporting an answer.
                dismiss();
                if (_listener != null) _listener.onAgree();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (_listener != null) _listener.onDisagree();
            }
        });
    }
}
