/*
 * Creates a Button that, when its config has an action, checks camera access and starts the zxing
 * CaptureActivity for a result, after registering itself with the top ConfigActivity through
 * setCallView. setField(String) takes a result string, stores it in the swap node under the
 * configured field, runs the configured action and can forward the value to a bound creator's
 * updateField. setField(TreeNode) copies the stored value into an outgoing node. updateField shows
 * or hides the button by role and by a visibility map keyed on a data field.
 */
package com.mivenex.ViewCreator;

import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.Utils;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.karics.library.zxing.android.CaptureActivity;

public class CreatorAbsBtnScan extends IViewCreator 
{
	/**
	 * Request code passed to startActivityForResult when the scan activity is started.
	 */
	private static final int REQUEST_CODE_SCAN = 0;
	Button _view;
	/**
	 * Last result stored by setField(String) after its dots are replaced; setField(TreeNode)
	 * writes it out.
	 */
	String _val;
	
	public void changeLang(TreeNode node)
	{
		// A version value of "1" shows the app version instead of a label; otherwise the label,
		// falling back to text, is shown after label_prefix.
		if( _node.get("version").equals("1") )
		{	
			_view.setText("V" + Distribute.getAppVersion());
		}
		else
		{
			String s = Lang.get(_node, "label");
			if( s.isEmpty() ) s = Lang.get(_node, "text");
			_view.setText(Lang.get(_node, "label_prefix") + s);
		}
		
	}
	
	@Override
	public void onResize() 
	{
		initSize();			

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.leftMargin = (int) this.il;
		lp.topMargin = (int) this.it;
		lp.width = (int)this.iw;
		lp.height = (int)this.ih;
		_view.setLayoutParams(lp);
	}
	
	@Override
	public int create(int vidx, MyRelativeLayout rl, TreeNode node, Rect rect, float ratio) 
	{
		super.create(vidx, rl, node, rect, ratio);
		
		_vidx = vidx;
		_view = new Button(rl.getContext());
		_gv = _view;
		_prect = new Rect(rect);
		_node = node;		
		_parent = rl;
		initSize();
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.leftMargin = (int) this.il;
		lp.topMargin = (int) this.it;
		lp.width = (int)this.iw;
		lp.height = (int)this.ih;
		
		// The button starts hidden unless visibile.default is exactly "1", and only updateField
		// can show it later.
		String visibility = node.get("visibile.default");
		if( !visibility.equals("1") )
		{
			_view.setVisibility(View.GONE);
		}
		
		// This raw text is replaced straight after by changeLang(null).
		_view.setPadding(5, 5, 5, 5);
		if( _node.get("label").isEmpty() )
		{
			_view.setText(_node.get("text"));
		}
		else
		{
			_view.setText(_node.get("label"));
		}
		styleButton(_view);
		
		// Visibility lookups use visibile.field when set and fall back to field.
		_hidden_field = node.get("visibile.field");
		if( _hidden_field.isEmpty() )
			_hidden_field = node.get("field");
		
		if( _node.has("action") )
		{
			_view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					// Nothing happens unless Utils.canCamera(true) returns true; the creator is
					// registered as the call view before the activity starts.
					if( Utils.canCamera(true) )
					{
						Intent intent = new Intent(ConfigActivity.topActivity(), CaptureActivity.class);
						ConfigActivity.topActivity().setCallView(CreatorAbsBtnScan.this);
						ConfigActivity.topActivity().startActivityForResult(intent, REQUEST_CODE_SCAN);
					}
				}
			});
		}
		
		// changeLang never reads its argument, so passing null is allowed.
		changeLang(null);
		
        rl.addView(_view, lp);
        
    	// A button marked service "1" is hidden when both the app config value
    	// application.service.call and the runtime value service_call are empty.
    	if( _node.get("service").equals("1") )
    	{
    		if( UtilsApp.gsAppCfg().get("application.service.call").isEmpty() )
    		{
    			if( UtilsField.runtime().get("service_call").isEmpty() )
    			{
    				_view.setVisibility(View.GONE);
    			}
    		}
    	}

        return 0;
	}
	
	@Override
	public void setField(String result)
	{
		String field = _node.get("field");
		if( !field.isEmpty() )
		{
			TreeNode swap = UtilsApp.gsSwap();
			// Dots become underscores before storing, e.g. "a.b.c" is saved as "a_b_c".
			result = result.replace(".", "_");
			swap.set(field, result);
			_val = result;
			if( _node.has("action") )
			{
				CmdHelper.viewAction(_vidx, _widget, _node, null, _trans);
			}
			if( !_node.get("bind_id").isEmpty() )
			{
				IViewCreator c = ViewHelper.getCreator(_vidx, _node.get("bind_id"));
				if( c != null )
				{
					TreeNode t = swap.node("temp");
					// For source BLXA only the text before the first '&' is forwarded, e.g. "id&x"
					// sends "id"; the swap field keeps the full string.
					if( _node.get("source").equals("BLXA") )
					{
						String[] ss = result.split("&");
						if( ss.length > 0 )
							result = ss[0];
					}
					// The value goes into the swap node's temp child under the bind_id name, and
					// that child is passed to the bound creator.
					t.set(_node.get("bind_id"), result);
					c.updateField(t);
				}
			}
		}
	}
	
	@Override
	public boolean setField(TreeNode node)
	{
		String field = _node.get("field");
		if( field.isEmpty() )
			return false;
		// Fields whose name starts with "swap" are not copied into the node.
		if( !field.startsWith("swap") )
			node.set(field, _val);
		return true;
	}
	
	@Override
	public boolean updateField(TreeNode node)
	{
		TreeNode vis = _node.node("visibile");
		String field = _node.get("field");
		String key;
		
		// A null node leaves visibility as it is.
		if( node == null )
			return true;
		
		// When the role check fails the button is hidden; when it passes and no field is
		// configured the button is shown.
		if( ViewHelper.checkRole(_node) )
		{
			if( !_node.has("field") )
			{
				if( _view.getVisibility() == View.GONE )
					_view.setVisibility(View.VISIBLE);
				return true;
			}

			if( _hidden_field.isEmpty() )
				return true;
			
			if( _hidden_field.equals("sysrun.lphone") )
			{
				_hidden_field = "sysrun.lphone";
			}

			// An empty data value tries the "empty" entry first and then "default"; e.g. an empty
			// value with visibile.empty "0" hides the button.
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
			// Unlike the button list, "true" must be lower case here.
			if( visibility.equals("1") || visibility.equals("true") )
			{
				if( _view.getVisibility() == View.GONE )
					_view.setVisibility(View.VISIBLE);
			}
			else
			{
				if( _view.getVisibility() == View.VISIBLE )
					_view.setVisibility(View.GONE);
			}
		}
		else
		{
			if( _view.getVisibility() == View.VISIBLE )
				_view.setVisibility(View.GONE);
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
	
}
