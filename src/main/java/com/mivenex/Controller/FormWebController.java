package com.mivenex.Controller;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;

/**
 * Web page screen: the form's "webview" widget, or a web view filling the form, loads the "url"
 * passed in (else the config's). Links open inside it and the back button walks its history
 * first. A page's file input opens the system picker; the pick comes back through
 * ConfigActivity.onActivityResult to onActivityResultAboveL.
 */
public class FormWebController extends FormController {
    private ValueCallback<Uri[]> _fileCallback;

    public FormWebController(Context context) {
        super(context);
    }

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();
        IViewCreator vtr = ViewHelper.getCreator(_vid, "webview");
        if (vtr != null) {
            _iwebview = (WebView) vtr.getView();
        } else {
            _iwebview = new WebView(_context);
            _layout.addView(_iwebview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        _iwebview.getSettings().setJavaScriptEnabled(true);
        _iwebview.getSettings().setDomStorageEnabled(true);
        _iwebview.setWebViewClient(new WebViewClient());
        _iwebview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                if (_fileCallback != null) {
                    _fileCallback.onReceiveValue(null);
                }
                _fileCallback = callback;
                ConfigActivity act = ConfigActivity.topActivity();
                act._webctrl = FormWebController.this;
                act.startActivityForResult(params.createIntent(), ConfigActivity.FILE_CHOOSER_RESULT_CODE);
                return true;
            }
        });
        String url = getParms("url");
        if (url.isEmpty()) url = _vcfg.get("url");
        if (!url.isEmpty()) {
            _iwebview.loadUrl(url);
        }
    }

    public void onActivityResultAboveL(int requestCode, int resultCode, Intent data) {
        if (requestCode != ConfigActivity.FILE_CHOOSER_RESULT_CODE || _fileCallback == null) return;
        _fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
        _fileCallback = null;
    }
}
