/*
 * Creates a text input with a hint, mapped to one data field, with an optional icon drawn over its
 * left edge. create sets the input type, the font size and an optional starting value from a saved
 * variable, then adds the text box and the icon to the parent. setField writes the typed text into
 * an outgoing node, encoding password input of six or more characters, and can also save the raw
 * text for later initload use. updateField fills the box from incoming data but leaves password
 * fields empty.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout.LayoutParams;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.Password;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.export.UtilsVar;

public class CreatorAbsTextHint extends IViewCreator{
	EditText _text;
	ImageView _img;
	int _input;
	String _field;

	@Override
	public void changeLang(TreeNode lang) {
		_text.setHint(Lang.get(_node, "hint"));
	}
	@Override
	public boolean setField(TreeNode node) {
		if(_text != null && !_field.isEmpty() && node != null){
			String s = _text.getText().toString();
			// Password input shorter than 6 characters is stored as typed; longer input goes
			// through Password.encode.
			if(_input == InputType.TYPE_TEXT_VARIATION_PASSWORD){
				if(_text.getText().length() < 6){
					node.set(_field, s);
				}
				else{
					node.set(_field, Password.encode(s));
				}
			}
			else {
				node.set(_field, s);
			}
			// The saved copy is the raw text, not the encoded value.
			if(!_node.get("initsave").isEmpty()){
				UtilsVar.setString("field." + _node.get("initsave"), s);
			}
			return true;
		}
		// Returns false when there is no text box, no field name or no target node.
		return false;
	}

	@Override
	public int create(int vidx,MyRelativeLayout parent,final TreeNode node,Rect rect,float divide){
		int style = DensityUtil.dip2px(parent.getContext(), node.getInt("style.text.ems"));
		_gv = _text = new EditText(parent.getContext());
		_node = node;
		super.create(vidx, parent, node, rect, divide);

		_vidx = vidx;
		_trans = parent.trans();
		_prect = new Rect(rect);
		_node = node;
		_parent = parent;

		initSize();

		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		lp.leftMargin = (int) il;
		lp.topMargin = (int) it;
		lp.width = (int) iw;
		lp.height = (int) ih;
		
		_text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);//文字靠左
		_field = node.get("field");
		if(node.get("input").compareToIgnoreCase("password") == 0){
			_input = InputType.TYPE_TEXT_VARIATION_PASSWORD;
			_text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		else
			_text.setInputType(InputType.TYPE_CLASS_TEXT);

		_text.setHint(Lang.get(node, "hint"));

		String icon = _node.get("icon");
		LayoutParams lp2 = null;
		if(!icon.isEmpty()){
			// The icon sits inside the text box's left edge: for ih 80 it is 56 px square, 8 px
			// down and 12 px in.
			lp2 = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
			lp2.topMargin = (int) (lp.topMargin + ih * 0.1f);
			lp2.width = (int) (ih * 0.7);
			lp2.height = (int) (ih * 0.7f);
			lp2.leftMargin = (int) (lp.leftMargin + ih * 0.15);

			_img = new ImageView(parent.getContext());
			_img.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), icon));
		}


		styleText(_text);
		if (_node.get("fontheight").isEmpty() == false) {
			_text.setLines(_node.getInt("lines"));
			_text.setMaxLines(10);

			// A value below 1 is a fraction of the box height, so 0.5 with ih 80 gives 40 px;
			// larger values are scaled by the parent's _sx, so 20 with _sx 1.5 gives 30 px.
			float fontheight = node.getFloat("fontheight");
			if (fontheight < 1.0f)
				fontheight = ih * fontheight;
			else
				fontheight = parent._sx * fontheight;
			_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontheight);
		}
		if (!node.get("initload").isEmpty()) {
			String val = UtilsVar.getString("field." + node.get("initload"));
			_text.setText(val);
		}

		parent.addView(_text,lp);
		// The icon is added after the text box, so it is drawn on top of it.
		if (_img != null && lp2!=null) {
			parent.addView(_img, lp2);
		}
		
		return rect.height();
	}
	
	@Override
	public boolean updateField(TreeNode node) {
		if(_text != null){
			String key = _node.get("field");
			// Data without this field leaves the box unchanged. An empty value falls back to the
			// saved initload text, and password boxes are always cleared.
			if(!key.isEmpty() && node.has(key)){
				String val = node.get(key);
				if(val.isEmpty() && !_node.get("initload").isEmpty()){
					val = UtilsVar.getString("field." + _node.get("initload"));
				}
				if(_input != InputType.TYPE_TEXT_VARIATION_PASSWORD){
					_text.setText(val);
				}
				else
					_text.setText("");
			}
			return true;
		}
		return false;
	}
	
	@Override
	public String getLabel() {
		return _node.get("field");
	}
	@Override
	public boolean verify() {
		return false;
	}
}
