/*
 * Hosts a WebView with JavaScript and DOM storage on; it loads a URL from the binding or the node
 * at create and from the field afterwards, skipping empty or unchanged URLs. For a page's file
 * input it keeps the page's callback in _upload and registers itself on the top ConfigActivity,
 * which starts the chooser and later passes the result back to onActivityResultAboveL. onDestroy
 * drops that registration before destroying the WebView.
 */
package com.mivenex.ViewCreator;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

/**
 * Web page at the node's box: loads "url" (a bound value first), and later the field's value when
 * it changes. Links stay inside the view; a page's file input opens the system chooser, whose
 * result ConfigActivity hands back through onActivityResultAboveL.
 */
public class CreatorAbsWebview extends IViewCreator {

	WebView _web;
	/**
	 * The last URL loaded; load compares against it, so a repeated field value does not reload the
	 * page.
	 */
	String _url = "";
	/**
	 * The page's callback for the open file-chooser request, or null when none is waiting.
	 */
	ValueCallback<Uri[]> _upload;

	@Override
	public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate) {
		super.create(vidx, parent, node, rect, rate);
		_trans = parent.trans();
		_prect = new Rect(rect);
		_node = node;
		initSize();
		_gv = _web = new WebView(parent.getContext());
		_web.getSettings().setJavaScriptEnabled(true);
		_web.getSettings().setDomStorageEnabled(true);
		// A plain WebViewClient keeps link navigation inside this view instead of handing it to
		// another app.
		_web.setWebViewClient(new WebViewClient());
		_web.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
				// An earlier request that is still pending is answered with null, as if cancelled,
				// before the new callback replaces it.
				if (_upload != null) {
					_upload.onReceiveValue(null);
				}
				_upload = callback;
				ConfigActivity act = ConfigActivity.topActivity();
				// With no activity to start the chooser, the callback is dropped and returning
				// false reports that no chooser was opened.
				if (act == null) {
					_upload = null;
					return false;
				}
				act._abswebview = CreatorAbsWebview.this;
				act.startActivityForResult(Intent.createChooser(params.createIntent(), null), ConfigActivity.FILE_CHOOSER_RESULT_CODE);
				return true;
			}
		});
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.leftMargin = (int) il;
		lp.topMargin = (int) it;
		lp.width = (int) iw;
		lp.height = (int) ih;
		parent.addView(_web, lp);
		load(ViewHelper.hasBind(_node) ? ViewHelper.getBind(_node) : _node.get("url"));
		return 0;
	}

	void load(String url) {
		if (!url.isEmpty() && !url.equals(_url)) {
			_url = url;
			_web.loadUrl(url);
		}
	}

	/** Hands the chosen files (none when cancelled) to the waiting page. */
	public void onActivityResultAboveL(int requestCode, int resultCode, Intent data) {
		if (requestCode != ConfigActivity.FILE_CHOOSER_RESULT_CODE || _upload == null) {
			return;
		}
		_upload.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
		// Cleared so that a later result with the same request code is ignored.
		_upload = null;
	}

	@Override
	public boolean updateField(TreeNode data) {
		if (data != null && !_node.get("field").isEmpty() && data.has(_node.get("field"))) {
			final String url = data.get(_node.get("field"));
			// Loads are posted to the UI thread, since the WebView is only touched there.
			CreatorAbsRecyclerList.onUi(new Runnable() {
				@Override
				public void run() {
					load(url);
				}
			});
		}
		return true;
	}

	@Override
	public void onDestroy() {
		ConfigActivity act = ConfigActivity.topActivity();
		if (act != null && act._abswebview == this) {
			act._abswebview = null;
		}
		_web.destroy();
	}
}
