/*
 * Builds a styled checkbox row inside its own RelativeLayout, with list background, separator,
 * icon and arrow. For the "agreement" field the label is HTML whose service and privacy links are
 * replaced by spans that open a dialog: a WebView shows the document and its OK button stays
 * disabled for a countdown. Confirming adds the document name to the static _agreement list, and
 * checkCheck keeps the box checked only once every document the config requires has been
 * confirmed. setField writes "1" or "0" into a node and can persist it for initload to read back;
 * updateField shows or hides the row from the visibile map.
 */
package com.mivenex.ViewCreator;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.export.UtilsVar;
import com.mivenex.jbs.R;

import java.util.Timer;
import java.util.TimerTask;

public class CreatorAbsCheck extends IViewCreator 
{
	RelativeLayout _layout;
	CheckBox _check;
	public ImageView _arrow;
	
	/**
	 * Field whose data value picks the visibility key: visibile.field, or field when that is
	 * empty.
	 */
	String _hidden_field;
	/**
	 * Static, so every instance shares it; a comma-joined list of confirmed documents, e.g.
	 * ",service,privacy".
	 */
	static String _agreement = "";
	
	/**
	 * href of the last clicked link; it picks the document the dialog loads and the name that OK
	 * records.
	 */
	String _mode = "";

    private View.OnClickListener onClick = new View.OnClickListener()
    {
    	public void onClick(View v)
    	{
    		ConfigActivity.topActivity().removeWidget();
    		CmdHelper.viewAction(_vidx, _widget, _node, null, _trans);
    	}
    };
    
	/**
	 * Any key event on the dialog dismisses it and is consumed; the box stays unchecked because
	 * the link click already unchecked it.
	 */
	DialogInterface.OnKeyListener dlbBack = new DialogInterface.OnKeyListener()
	{
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
		{
			loadingDialog.dismiss();
			return true;
		}
	};
    
    /**
     * A click records the link's href as the mode, opens the document dialog and unchecks the box,
     * so it can only become checked again through checkCheck.
     */
    private class MyClickSpan extends ClickableSpan
    {
    	String _url;
    	public MyClickSpan(String url)
    	{
    		_url = url;
    	}
        @Override
        public void updateDrawState(TextPaint ds) 
        {
                ds.setUnderlineText(false);
                super.updateDrawState(ds);
        }
        @Override
        public void onClick(View widget) 
        {
        	_mode = _url;
        	createLoadingDialog();
        	_check.setChecked(false);
        }
    }
	
	public void changeLang(TreeNode node)
	{
		// The agreement label is built from HTML in create and is not replaced here.
		if( _node.get("field").equals("agreement") )
			return;
		_check.setText(Lang.get(_node, "label"));
	}
	
	@Override
	public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float ratio) 
	{
		_vidx = vidx;
		_prect = new Rect(rect);
		_node = node;		
		_parent = parent;
		
		initSize();
		
		_prect = new Rect(rect);
		_check = new CheckBox(parent.getContext());
		_layout = new RelativeLayout(parent.getContext()); 

		_gv = _check;
		_check.setButtonDrawable(R.drawable.check_box);
		
	    _hidden_field = node.get("visibile.field");
	    if( _hidden_field.isEmpty() )
	    	_hidden_field = node.get("field");

	    // A ratio below 0.1 is replaced by 0.33 before the row layout is computed.
	    if( ratio < 0.1 )
	    	ratio = 0.33f;

	    styleLabel(_check);
		styleListBackground(_layout, rect);
		styleSeparator(_layout, rect);
		addListIcon(_layout, rect);
        addListArrow(_layout, rect);

        setListCheckLayoutParams(_layout, _check, rect, ratio);
		_layout.setClickable(true);
		
		if( _node.get("field").equals("agreement") )
		{
			_check.setChecked(false);
			_check.setTextColor(Color.GRAY);
			// Without an html entry the label is field_prefix, a service link, quota and a privacy
			// link; the hrefs "service" and "privacy" become the mode values.
			if( Lang.get(node, "html").isEmpty() )
			{
				String ss = Lang.get(_node, "field_prefix");
				ss += "<big> <a href='service'>" + Lang.get(_node, "service") + "</a> </big>";
				ss += Lang.get(_node, "quota");
				ss += "<big> <a href='privacy'>" + Lang.get(_node, "privacy") + "</a> </big>";
				_check.setText(Html.fromHtml(ss));			
			}
			else
			{
				_check.setText(Html.fromHtml(Lang.get(node, "html")));			
			}
			// LinkMovementMethod is needed for the clickable spans to receive touches inside the
			// checkbox text.
			_check.setMovementMethod(LinkMovementMethod.getInstance());
			CharSequence text = _check.getText();
			// replace the plain links with spans that open the agreement dialog
			if (text instanceof Spannable)
			{
				// The text is copied and all spans cleared, including the <big> size spans, then a
				// MyClickSpan is placed over each former link range.
				int end = text.length();
				Spannable sp = (Spannable) _check.getText();
				URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
				SpannableStringBuilder style = new SpannableStringBuilder(text);
				style.clearSpans();
				
				for (URLSpan url : urls)
				{
					MyClickSpan myURLSpan = new MyClickSpan(url.getURL());
					style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}				
				_check.setText(style);
			}	 
		}
		else
		{
			_check.setText(Lang.get(node, "label"));
		}
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.leftMargin = (int) this.il;
		lp.topMargin = (int) this.it;
		lp.width = (int)this.iw;
		lp.height = (int)this.ih;

		String text = _node.get("text");
		if( text.isEmpty() )
			text = _node.get("desc");
		if( text.isEmpty() && _node.get("field").isEmpty() )
			text = " ";
		if( text.isEmpty() )
		{
			if( ViewHelper.hasBind(node) )
				ViewHelper.getBind(node);
		}
		
		// initload restores the checked state from the stored variable "field.<initload>", where
		// "1" means checked.
		if( !node.get("initload").isEmpty() )
		{
			text = UtilsVar.getString("field." + node.get("initload"));
			_check.setChecked(text.equals("1"));
		}

		parent.addView(_layout, lp);
		
		// Checking an agreement box whose force is "1" runs checkCheck, which unchecks it again
		// unless the required documents are confirmed; unchecking does nothing here.
		_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				if( isChecked && _node.get("field").equals("agreement") )
				{
					if( _node.get("force").equals("1") )
					{
						checkCheck();
					}
				}
			}
		});
		
		// Always reports the full rect height as used space.
		return rect.height();
	}
	
	@Override
	public boolean setField(TreeNode node)
	{
		String field = _node.get("field");

		if( node == null )
			return true;
		if( field.isEmpty() )
			return true;

		// The state is written as "1" or "0", and initsave also stores it under
		// "field.<initsave>", where initload can read it back.
		if( _check != null )
			node.set(_node.get("field"), _check.isChecked() ? "1" : "0");
		if( !_node.get("initsave").isEmpty() )
		{
			UtilsVar.setString("field." + _node.get("initsave"), _check.isChecked() ? "1" : "0");
		}

		return true;
	}

	@Override
	public boolean updateField(TreeNode node) 
	{
		String key, field = _node.get("field");
		TreeNode vis = _node.node("visibile");

		if( node == null )
			return true;
		if( field.isEmpty() )
			return true;
		
		if( _hidden_field.isEmpty() )
			return true;

		if( _hidden_field.equals("sysrun.lphone") )
		{
			_hidden_field = "sysrun.lphone";
		}

		// An empty data value tries the "empty" entry, then "default".
		key = node.get(_hidden_field);
		if( key.isEmpty() )
		{
			key = "empty";
			if( vis.get(key).isEmpty() )
				key = "default";
		}
		String visibility = vis.get(key);			
		if( visibility.isEmpty() )
		{
			visibility = vis.get("default");
		}		
		// "1" or "true" shows the row, any other non-empty value hides it, and an empty result
		// leaves the visibility unchanged.
		if( visibility.equals("1") || visibility.equals("true") )
		{
			if( _layout.getVisibility() == View.GONE )
				_layout.setVisibility(View.VISIBLE);
		}
		else if( !visibility.isEmpty() )
		{
			if( _layout.getVisibility() == View.VISIBLE )
				_layout.setVisibility(View.GONE);
			return true;
		}

		return true;
	}
	
	
	@Override
	public boolean verify() 
	{
		return false;
	}

	@Override
	public String getLabel() 
	{
		return null;
	}
	
	public Dialog createLoadingDialog()
	{
		LayoutInflater inflater = LayoutInflater.from(ConfigActivity.topActivity());
		View v = inflater.inflate(R.layout.dialog_privacy, null);
		RelativeLayout viewDialog = (RelativeLayout) v.findViewById(R.id.dialog_view);

		final Button ok = (Button)v.findViewById(R.id.ok);
		final Button cancel = (Button)v.findViewById(R.id.cancel);

		WebView webView = (WebView)v.findViewById(R.id.webview);

		ViewGroup.LayoutParams lp = webView.getLayoutParams();
		// The WebView takes 70% of the app height, e.g. 1000 px gives 700 px.
		lp.height = (int)(MainActivity._app_height * 0.7f);
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		webView.setLayoutParams(lp);
		
		// Mode "service" loads the service document and any other mode loads the privacy one; each
		// address comes from app config, with a fallback built from the system language code.
		if( _mode.equals("service") )
		{
			String url = UtilsApp.gsAppCfg().get("widget.agreement.service");
			if( url.isEmpty() )
				url = "http://docs.example/app/common/" + Lang.get("lang.sys.language.code") + "/service.html";
			webView.loadUrl(url);
		}
		else
		{
			String url = UtilsApp.gsAppCfg().get("widget.agreement.privacy");
			if( url.isEmpty() )
				url = "http://docs.example/app/common/" + Lang.get("lang.sys.language.code") + "/privacy.html";
			webView.loadUrl(url);
		}
		
		// The OK lock lasts at least 6 seconds; e.g. a locktime of 3 becomes 6.
		_delay = _node.getInt("locktime");
		if( _delay < 6 )
			_delay = 6;
		
		ok.setText(Lang.get("lang.web.privacy.ok") + "(" + _delay + ")");
		cancel.setText(Lang.get("lang.web.privacy.cancel"));

		ok.setEnabled(false);
		// Final copy captured by the timer task inside the WebViewClient.
		final int lockTime = _delay;
		webView.setWebViewClient(new WebViewClient(){
	        // Only the first onPageFinished starts the countdown, so later page loads in the same
	        // WebView do not start another timer.
	        boolean _started = false;
	        @Override
	        public void onPageFinished(WebView view, String url)
	        {
	            super.onPageFinished(view, url);
	            if( _started )
	                return;
	            _started = true;
	            // The timer fires every second after a one second delay on its own thread, so
	            // button changes are posted to the UI thread; with lockTime 6 the label goes (6),
	            // (5) ... (1), and the sixth tick enables OK, turns it red and cancels the timer.
	            final Timer t = new Timer();
	            t.schedule(new TimerTask() 
	            {
	                int _left = lockTime;
	                public void run()
	                {
		        		_left--;
		        		final int left = _left;
	                    if( left > 0)
	                    {
	                    	MainActivity._mainAct.runOnUiThread(new Runnable() 
	                    	{
	    					    public void run() 
	    					    {
	    					    	String s = Lang.get("lang.web.privacy.ok") + "(" + left + ")";
	    					    	ok.setText(s);
	    					    }
	    					});
	                    }
	                    else
	                    {
	                    	MainActivity._mainAct.runOnUiThread(new Runnable() 
	                    	{
	    					    public void run() 
	    					    {
	    					    	String s = Lang.get("lang.web.privacy.ok");
	    					    	ok.setText(s);
	    					    	ok.setEnabled(true);
	    					    	ok.setTextColor(Color.RED);
	    					    }
	    					});
	                    	t.cancel();
	                    }
	                }
	            }, 1000, 1000);
	        }
		});

		loadingDialog = new Dialog(ConfigActivity.topActivity(), R.style.loading_dialog);
		// Back and outside touches cannot cancel the dialog; key events are handled by dlbBack
		// instead.
		loadingDialog.setCancelable(false);
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setContentView(viewDialog, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		Window window = loadingDialog.getWindow();
		WindowManager.LayoutParams lp2 = window.getAttributes();
		lp2.width = ViewGroup.LayoutParams.MATCH_PARENT;
		lp2.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		window.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

		window.setAttributes(lp2);
		window.setWindowAnimations(R.style.PopWindowAnimStyle);

		ok.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				loadingDialog.dismiss();
				// The mode is added only if the list does not already contain it, and checkCheck
				// then decides whether the box may stay checked.
				if( !_agreement.contains(_mode) )
					_agreement += "," + _mode;
				checkCheck();
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				loadingDialog.dismiss();
				// Declining leaves the box unchecked.
				_check.setChecked(false);
			}
		});
		
		loadingDialog.setOnKeyListener(dlbBack);
		// Showing is posted to the top activity's UI thread.
		ConfigActivity.topActivity().runOnUiThread(new Runnable()
		{
			public void run() 
			{
				loadingDialog.show();
			}
		});
		
		return loadingDialog;
	}
	
	/**
	 * Each document named in the config (service, privacy) must appear in _agreement; e.g. with
	 * both set and only privacy confirmed, the box is unchecked and the method returns.
	 */
	public void checkCheck()
	{
		if( !_node.get("service").isEmpty() && !_agreement.contains("service") )
		{
			_check.setChecked(false);
			return;
		}
		if( !_node.get("privacy").isEmpty() && !_agreement.contains("privacy") )
		{
			_check.setChecked(false);
			return;
		}
		_check.setChecked(true);
	}
}
