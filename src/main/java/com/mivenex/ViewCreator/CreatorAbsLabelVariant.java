/*
 * Builds a text label from a configuration tree node, with an optional icon to its left, and keeps
 * its text, visibility and style in step with record data. create lays out the label and icon from
 * the sizes initSize computes and sets text, color and font; when the node has a binding, create
 * pushes the bound value through updateField. updateField picks visibility from the visibile map
 * and sets the text. Unless the node is bound, it first rewrites the node's field and affixes from
 * the var entry chosen by varfield, and it may switch style through updateStyle. onResize repeats
 * the geometry using the parent rect that create stores.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.AutoFitTextView;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsLabelVariant extends IViewCreator {	
	 
	AutoFitTextView _label;
	ImageView _img;
	
	/**
	 * Record key whose value selects a visibility entry: visibile.field, or field when that is
	 * empty; with neither set, updateField skips the visibility step.
	 */
	String _hidden_field;
	
 	// 创建组件
	@Override
	public int create(int role, MyRelativeLayout v, TreeNode node, Rect location, float trans) {
		super.create(role, v, node, location, trans);
		_label = new AutoFitTextView(v.getContext());

		_vidx = role;
		_trans = v.trans();
		_prect = new Rect(location);
		_node = node; 
		_parent = v;
		initSize();
		 
		// The label takes the box initSize left in il, it, iw and ih; the explicit width and
		// height replace the FILL_PARENT values given to the constructor.
		RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
	    lay.leftMargin = (int) (il);
	    lay.topMargin = (int) (it);
	    lay.width = (int) (iw);
	    lay.height = (int) (ih);  
	     
	    _label.setGravity(UtilsField.getTextAlignment(_node.node("style.label")));
		 _label.setTextSize(DensityUtil.px2dip(v.getContext(), ih));
		
		if (!Lang.get(node, "field").isEmpty()) {
			 
			// The field name is looked up in the node itself, not in a record, so the label shows
			// a value stored on the node or falls back to the localized label.
			String value = node.get(node.get("field")); 
			if (!value.isEmpty()) {   // 有值
				_label.setText(value);
			} else  // 显示默认
				_label.setText(Lang.get(node, "label"));
		} else 
			_label.setText(Lang.get(node, "label"));
		 
		if (! _node.get("style.label.size").isEmpty()) {
			 // This replaces the size set above: a box 40 dp tall with style.label.size 0.5 gives
			 // 20, and with no size it gives 28 through the 0.7 default.
			 _label.setTextSize((float)(DensityUtil.px2dip(v.getContext(), location.height()) * _node.getDouble("style.label.size")));
		} else
			_label.setTextSize((float)(DensityUtil.px2dip(v.getContext(), location.height()) * 0.7));
		
		if (_node.has("style.label")) {
			 
			String clr = _node.get("style.label.color");
			if (!clr.isEmpty())
				_label.setTextColor(DensityUtil.getRgb(clr));
			else
				_label.setTextColor(v.getContext().getResources().getColor(android.R.color.black));
		} else
			_label.setTextColor(v.getContext().getResources().getColor(android.R.color.black));
		
		String font = _node.get("style.label.font");
		 
		if (!font.isEmpty()) {
			 Typeface ttf = FontUtil.getFont(v.getContext(), font);
			 if (ttf != null)
				 _label.setTypeface(ttf);
		}
		
		// Any value but 1, a missing one included, starts the label hidden until updateField shows
		// it.
		if (!node.get("visibile.default").equals("1")) {// 初始不可见
			_label.setVisibility(View.GONE);
		} 
		
		 _hidden_field = node.get("visibile.field");
		 if (_hidden_field.isEmpty())
			 _hidden_field = node.get("field");
		 
		// 是否绑定
		 
		if (ViewHelper.hasBind(node)) {
			 
			// A one-entry record mapping the field name to the bound value goes through
			// updateField, so a bound label gets its text at creation as on later updates.
			TreeNode tot = new TreeNode();
			tot.set(_node.get("field"), ViewHelper.getBind(node));
			updateField(tot);  
		} 
		
		// 图标
		String icon = _node.get("icon");
		if (!icon.isEmpty()) {
			RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			// For a location 50 px tall the icon is 30 by 30 px, 5 px right of the label's first
			// left edge, and the label moves 35 px right to clear it.
			lp1.topMargin = (int)(lay.topMargin + location.height() * 0.0f);
			lp1.width = (int)(location.height() * 0.6);
			lp1.height = (int)(location.height() * 0.6f);
	        lp1.leftMargin = (int)(lay.leftMargin + location.height() * 0.1);
	        lay.leftMargin = (int)(lay.leftMargin + location.height() * 0.7);
	        
		    _img = new ImageView(v.getContext());
		    
		    _img.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), icon)); 
		    v.addView(_img, lp1);
		}
		v.addView(_label, lay);
		
		// Only nodes with hasspace report their height to the caller; the others return 0.
		if (_node.has("hasspace"))
			return lay.height;
		
		return 0;
	}
	
	@Override
	public void onResize() {
		initSize(); 
		 
		RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
	    lay.leftMargin = (int) (il);
	    lay.topMargin = (int) (it);
	    lay.width = (int) (iw);
	    lay.height = (int) (ih);   
		if (_img != null) {
			RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			// Same offsets as in create, based on the parent rect saved there since no location is
			// passed here.
			lp1.topMargin = (int)(lay.topMargin + _prect.height() * 0.0f);
			lp1.width = (int)(_prect.height() * 0.6);
			lp1.height = (int)(_prect.height() * 0.6f);
			lp1.leftMargin = (int)(lay.leftMargin + _prect.height() * 0.1);
			lay.leftMargin = (int)(lay.leftMargin + _prect.height() * 0.7);
			_img.setLayoutParams(lp1);
		}
		_label.setLayoutParams(lay); 
	}
	
	public void updateStyle(String suffix) {
		
		if (_node.has("style" + suffix)) {
			  
			TreeNode style = _node.node("style" + suffix); 
			
			if (style.has("label")) {
				 
				String clr = style.get("label.color");
				if (!clr.isEmpty())
					_label.setTextColor(DensityUtil.getRgb(clr));
				else
					_label.setTextColor(_label.getContext().getResources().getColor(android.R.color.black));
			} else
				_label.setTextColor(_label.getContext().getResources().getColor(android.R.color.black));
			
			String font = style.get("label.font");
			if (!font.isEmpty()) {
				 Typeface ttf = FontUtil.getFont(_label.getContext(), font);
				 if (ttf != null)
					 _label.setTypeface(ttf);
			} 
			// A background image wins over label.layer; with neither, the background is kept.
			String background = style.get("label.background");  
			if (!background.isEmpty()) {
				_label.setBackground(ImageLoader.getDrawable(_label.getContext(), background));
			} else if (style.has("label.layer")) {
				_label.setBackground(DensityUtil.getLayer(style.node("label.layer")));   
			}
		}  
	}
	
	// 更新字段值
	@Override
	public boolean updateField(TreeNode field) {
		
		 TreeNode visibleNode = _node.node("visibile");  
		 String varField = _node.get("varfield"); 
		 
		 if (field == null) return true;
		   
		 String v = field.get(varField);

		// 隐藏字段
		 if (!_hidden_field.isEmpty()) {
			  
			 // A record value of 3 selects visibile.3; an empty value selects visibile.empty if
			 // set, else visibile.default, and any key with no entry also falls back to
			 // visibile.default. Only 1 or true shows the label.
			 String key = field.get(_hidden_field);
			 if (key.isEmpty()) {
				 
				 key = "empty";
				 if (visibleNode.get(key).isEmpty())
					 key = "default";
			 }
			 
			 String value = visibleNode.get(key);
			 if (value.isEmpty())
			     value = visibleNode.get("default");
			 
			 if (value.equals("1") || value.equals("true")) {// 可见
					 
				 if (_label.getVisibility() == View.GONE)
				     _label.setVisibility(View.VISIBLE);
			 } else {// 不可见
 
				if (_label.getVisibility() == View.VISIBLE)
				     _label.setVisibility(View.GONE);
			 }
		 }
		 
		 // Without a value for varfield the text stays as it is, though visibility is already
		 // updated.
		 if (v.isEmpty())
			return true;
		 
		if (_label != null) {	// 组建存在

			if (ViewHelper.hasBind(_node)) {
				// 设置字段方式
				String value = ViewHelper.getBind(_node);
				// The bound value is written into the caller's record under the field name so
				// FormatterHelper formats it like any field.
				field.set(_node.get("field"), value);
				 
				String txt = Lang.get(_node, "field_prefix");
				txt += FormatterHelper.get(_node, field);
				txt += Lang.get(_node, "field_subfix");
				 
				_label.setText(txt); 
				
			} else {
				// The node's own field and affixes are overwritten from the var entry, so for
				// value a the field comes from var.a.field and the choice stays on the node for
				// later calls and changeLang.
				_node.set("field", _node.get("var." + v + ".field"));
				_node.set("field_prefix", _node.get("var." + v + ".field_prefix"));
				_node.set("field_subfix", _node.get("var." + v + ".field_subfix"));
				 
				String txt = Lang.get(_node, "field_prefix");
				txt += FormatterHelper.get(_node, field);
				txt += Lang.get(_node, "field_subfix");
				 
				_label.setText(txt); 
			}
		    
		    // The record's stylefield value is the suffix: a value of 2 applies the style2 block.
		    if (!_node.get("stylefield").isEmpty() && !field.get(_node.get("stylefield")).isEmpty()) 
		    	updateStyle(field.get(_node.get("stylefield")));
		}
		return true;
	}
	
	// 获取标签
	@Override
	public String getLabel() {
		 
		return null;
	}

	// 按钮等控件不设置内容
	@Override
	public boolean setField(TreeNode field) {
 
		return true;
	}
	
	@Override
	public boolean verify() {
		 
		return false;
	}
	
	@Override
	public void changeLang(TreeNode node) {
		
		// Same text choice as create, reading the node's current field, which updateField may have
		// replaced.
		if (!Lang.get(_node, "field").isEmpty()) { 
			 
			String value = _node.get(_node.get("field")); 
			if (!value.isEmpty()) {   
				_label.setText(value);
			} else  
				_label.setText(Lang.get(_node, "label")); 
		} else 
			_label.setText(Lang.get(_node, "label")); 
	}
}
