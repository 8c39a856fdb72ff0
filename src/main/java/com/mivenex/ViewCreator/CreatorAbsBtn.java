/*
 * Creates a Button from a node config, places it with the sizes from initSize, and runs configured
 * actions through CmdHelper on click and long click. changeLang sets its text, and updateField
 * decides its visibility from the user's role, a formatter key looked up in the node's visibile
 * table or, for service buttons, whether a service call setting exists.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsBtn extends IViewCreator{

	Button _view;
	
		
	@Override
	public  void  changeLang(TreeNode node){
		// A node with version 1 shows the app version instead of any label.
		if(_node.get("version").equals("1")){
			_view.setText("V"+ Distribute.getAppVersion());
			return;
		}
		// Falls back to text when label is empty, then prepends label_prefix.
		String str = Lang.get(_node, "label");
		if(str.isEmpty()) str = Lang.get(_node, "text");
		str = Lang.get(_node, "label_prefix") + str;
		_view.setText(str);
	}
	
	@Override
	public void onResize() {
		initSize();
		// Re-applies the sizes recomputed by initSize the same way create does.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.leftMargin = (int)il;
		params.topMargin = (int)it;
		params.width = (int)iw;
		params.height  = (int)ih;
		_view.setLayoutParams(params);
	}
	
	@Override
	public int create(int vidx, MyRelativeLayout lay, TreeNode node, Rect rc, float rate){
		super.create( vidx,  lay,  node,  rc,  rate);
		_vidx = vidx;
		_view = new Button(lay.getContext());
		_gv = _view;
		_prect = new Rect(rc);
		_node = node;
		_parent = lay;
		
		initSize();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.leftMargin = (int)il;
		params.topMargin = (int)it;
		params.width = (int)iw;
		params.height  = (int)ih;
	
		// Starts hidden unless visibile.default is 1.
		if(!node.get("visibile.default").equals("1")) _view.setVisibility(View.GONE);

		_view.setPadding(5, 5, 5, 5);
		if(_node.get("label").isEmpty()){
			_view.setText(_node.get("text"));
		}else{
			_view.setText(_node.get("label"));
		}

		styleButton(_view);
		
		// A long click runs the longclick subnode and a click runs the whole node; both pass
		// _trans with trans_subfix appended.
		if(_node.has("longclick")){
			_view.setOnLongClickListener(new View.OnLongClickListener(){
				@Override
				public boolean onLongClick(View v){
					CmdHelper.viewAction(_vidx, _widget, _node.node("longclick"), null, _trans+_node.get("trans_subfix")); 
					return false;
				}
			});
		}
		
		// Visibility is driven by visibile.field, or by field when that is empty.
		_hidden_field = node.get("visibile.field");
		if(_hidden_field.isEmpty()){
			_hidden_field = node.get("field");
		}
		
		if(_node.has("action")){
			_view.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					CmdHelper.viewAction(_vidx, _widget, _node, null, _trans+_node.get("trans_subfix"));
				}
			});
		}
		// Replaces the raw text set above with the localized one.
		changeLang(null);
		lay.addView(_view, params);

		// Service buttons are shown only when a service_call value exists in the runtime fields or
		// the app config.
		if(_node.get("service").equals("1")){
			String scall = UtilsField.runtime().get("service_call");
			if(scall.isEmpty()){
				scall = UtilsApp.gsAppCfg().get("application.service.call");
			}
			if(scall.isEmpty()){
				_view.setVisibility(View.GONE);
			}else{
				_view.setVisibility(View.VISIBLE);
			}
		}
		
		return 0;
	}

	@Override
	public  boolean setField(final TreeNode node){
		return true;
	}


	
	@Override
	public  boolean  updateField(TreeNode node){
		TreeNode ndv = _node.node("visibile");
		String field= _node.get("field");

		// Service buttons are decided by the same check as in create, and none of the rules below
		// apply to them.
		if(_node.get("service").equals("1")){
			String scall = UtilsField.runtime().get("service_call");
			if(scall.isEmpty()){
				scall = UtilsApp.gsAppCfg().get("application.service.call");
			}
			if(scall.isEmpty()){
				_view.setVisibility(View.GONE);
			}else{
				_view.setVisibility(View.VISIBLE);
			}
			return true;
		}

		
		
		if(node ==null) return true;
		// Without the role the button is hidden; with the role and no field entry it is shown.
		if(ViewHelper.checkRole(_node)){
			if(!_node.has("field")){
				if(_view.getVisibility() == View.GONE) _view.setVisibility(View.VISIBLE);
				return true;
			}
			if(!_hidden_field.isEmpty()){
				if(_hidden_field.equals("sysrun.lphone")) _hidden_field="sysrun.lphone";
				String tmp = node.get(_hidden_field);
				// The formatter's key picks an entry in visibile; an empty key uses empty when
				// that entry exists, else default. Only 1 or true shows the button. Example:
				// visibile {default:0, on:1} with key on shows it; key off falls back to default
				// and hides it.
				String key = FormatterHelper.get(_node, node);
				if(key.isEmpty()) key=ndv.get("empty").isEmpty() ? "default":"empty";
				
				String fvalue = ndv.get(key);
				if(fvalue.isEmpty()) fvalue = ndv.get("default");
				if(!(fvalue.equals("1")||fvalue.equals("true")))
				{
					fvalue = "";
				}
				boolean gone = !fvalue.isEmpty();
				if(gone){
					if(_view.getVisibility() == View.GONE) _view.setVisibility(View.VISIBLE);
					}else{
					if(_view.getVisibility() == View.VISIBLE) _view.setVisibility(View.GONE);
					}
			}
		}else{
			if(_view.getVisibility() == View.VISIBLE) _view.setVisibility(View.GONE);
		}
	
		return true;
	}
	
	
	@Override
	public boolean verify(){
		return false;
	}
	
	@Override
	public String getLabel() {
		return null;
	}
}
