/*
 * Builds a labelled on/off switch row inside a parent layout from a configuration node, and keeps
 * its checked state in step with a data field held as "1" or "0". create sizes a container, label
 * and switch from the row rectangle, loads a starting value from a binding or a saved variable
 * through updateField, then installs a change listener. The listener runs the on, off or default
 * view action and writes the new state back to a binding, but only while _click is nonzero.
 * updateField clears _click around its own setChecked calls so that setting the state from data
 * does not trigger actions. setField copies the current state into an outgoing node.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.IAction;
import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.export.UtilsVar;
import com.mivenex.jbs.R;
import com.kyleduo.switchbutton.SwitchButton;

public class CreatorAbsSwitch extends IViewCreator implements IAction.Delegate{

	RelativeLayout _layout;
	SwitchButton _switch;
	TextView _label;
	View _line;
	/**
	 * Gate for the change listener: 0 while updateField sets the state and 1 afterwards, so only
	 * changes made after an updateField call reach the actions and bindings.
	 */
	int _click = 0;
	
	@Override
	public String getLabel() {
		return null;
	}
	@Override
	public void changeLang(TreeNode lang) {
		_label.setText(Lang.get(_node, "label"));
	}
	@Override
	public boolean setField(TreeNode node) {
		// Without a switch or a target node nothing is written, yet true is still returned.
		if(_switch != null && node != null){
			if(_switch.isChecked()){
				node.set(_node.get("field"), "1");
			}
			else{
				node.set(_node.get("field"), "0");
			}
		}
		return true;
	}
	
	@Override
	public int create(int vidx,MyRelativeLayout parent,final TreeNode node,Rect rect,float divide){
		TreeNode fnode = new TreeNode();
		_vidx = vidx;
		_trans = parent.trans();
		_prect = new Rect(rect);
		
		_node = node;
		_parent = parent;
		initSize();
		_label = new TextView(parent.getContext());
		_layout = new RelativeLayout(parent.getContext());
		_line = new View(parent.getContext());
		_switch = new SwitchButton(parent.getContext());
		_gv = _layout;

		_layout.setClickable(true);
		_label.setTextColor(parent.getContext().getResources().getColor(R.color.black));
		_label.setText(Lang.get(node, "label"));
		// Text size is about a third of the row height in dip; a 100 px row at density 2 is 50
		// dip, giving 16.
		_label.setTextSize((float) ((DensityUtil.px2dip(parent.getContext(), rect.height()) * 0.32)));

		
		LayoutParams layout_lp = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		layout_lp.leftMargin = (int) il;
		layout_lp.topMargin = (int) it;
		layout_lp.width = (int)iw;
		layout_lp.height = (int)(ih);
		
		
		LayoutParams label_lp = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		// With the icon shown, the label starts past an icon area of 1.1 row heights and leaves
		// room for the switch; a 600x100 rect at density 2 gives left 110 and width 600 - 150 -
		// 140 = 310.
		if(!_node.get("style.icon.hide").equals("1")){
			label_lp.leftMargin = (int) (rect.height() * 1.1);
			label_lp.topMargin = 0;
			label_lp.width = (int) (rect.width() - rect.height() * 1.5f - DensityUtil.dip2px(parent.getContext(), 70.0f));//排除掉switch的位置
			label_lp.height = rect.height();
		}
		else{
			label_lp.leftMargin = (int) (rect.height() * 0.1);
			label_lp.topMargin = 0;
			label_lp.width = (int) (rect.width() - rect.height() * 0.5f - DensityUtil.dip2px(parent.getContext(), 70.0f));//排除掉switch的位置
			label_lp.height = rect.height();
		}



		LayoutParams line_lp = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		line_lp.leftMargin = 0;
		line_lp.topMargin = rect.height() - 1;
		line_lp.width = rect.width();
		line_lp.height = rect.height();
		
		LayoutParams switch_lp = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		switch_lp.leftMargin = 0;
		switch_lp.topMargin = 0;
		switch_lp.width = (int) (iw);
		switch_lp.height = (int) (ih);

		styleBackground(_layout);

		_switch.setThumbMargin(-1,-1,-1,-1);
		_switch.setAnimationDuration(300);
		_switch.setBackRadius(1.2f);
		_switch.setThumbDrawableRes(R.drawable.ios_thumb_selector);
		_switch.setBackDrawableRes(R.drawable.ios_back_drawable);
		if(_node.get("enable").equals("0"))
			_switch.setEnabled(false); // 失效
		// Vertical mode stacks the switch over the label: for a rect 100 px tall the switch takes
		// 60 px, and the label starts at 65 and is 35 px tall.
		if(node.get("vertical").equals("1")){
			switch_lp.leftMargin = 0;
			switch_lp.topMargin = 0;
			switch_lp.width = rect.width();
			switch_lp.height = (int) (rect.height() * 0.6);
			label_lp.leftMargin = 0;
			label_lp.topMargin = (int) (switch_lp.height + rect.height() * 0.05f);
			label_lp.width = rect.width();
			label_lp.height = (int) (rect.height() * 0.35);
			parent.addView(_layout,layout_lp);
			_layout.addView(_switch,switch_lp);
			_layout.addView(_label,label_lp);
		}
		else{
			parent.addView(_layout,layout_lp);
			_layout.addView(_switch,switch_lp);
			_layout.addView(_label,label_lp);
		}
		// A binding wins over initload; either value goes through updateField, so the same "1"
		// check decides the starting state.
		if(ViewHelper.hasBind(node)){
			fnode.set(_node.get("field"), ViewHelper.getBind(node));
			updateField(fnode);
		} 
		else if(!_node.get("initload").isEmpty()){
			String txt = UtilsVar.getString("field." + node.get("initload"));
			fnode.set(_node.get("field"), txt);
			updateField(fnode);
		}
		//设置点击事件
		_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				// Skips changes made inside updateField. actionon runs only when the switch turns
				// on and actionoff only when it turns off; otherwise the generic view action runs.
				if (_click != 0) {
					if (_node.get("actionon").isEmpty() == false && isChecked) {
						CmdHelper.ctrlAction(_widget, _node.get("actionon"), CreatorAbsSwitch.this, _vidx, _trans);
					} else if (_node.get("actionoff").isEmpty() == false && !isChecked) {
						CmdHelper.ctrlAction(_widget, _node.get("actionoff"), CreatorAbsSwitch.this, _vidx, _trans);
					} else {
						CmdHelper.viewAction(_vidx, _widget, _node, null, _trans);
					}

					if (ViewHelper.hasBind(_node)) {
						if(isChecked) {
							ViewHelper.setBind(_vidx, _node, "1");
						}
						else {
							ViewHelper.setBind(_vidx, _node, "0");
						}
					}
				}

			}
		});
		// The row consumes its full rect height in the parent.
		return rect.height();
	}
	
	

	
	
	@Override
	public boolean updateField(TreeNode data) {
		if(_switch != null){
			String v = FormatterHelper.get(_node, data);
			_click = 0;
			// Only the exact string "1" checks the switch; any other value, including an empty
			// one, unchecks it.
			if(v.compareTo("1") == 0){
				_switch.setChecked(true);
			}
			else{
				_switch.setChecked(false);
			}
			_click = 1;
		}
		return true;
	}
	@Override
	public boolean verify() {
		return false;
	}
	@Override
	public void beginExecute(int code, TreeNode param) {
	}
	@Override
	public void endExecute(int code, TreeNode data) {
	}
	@Override
	public void exceptinExecute(int code, TreeNode data) {
	}
	@Override
	public void finishExecute(int code, TreeNode data) {
	}
}
