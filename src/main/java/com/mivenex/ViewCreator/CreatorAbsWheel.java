/*
 * Fills _values with either the option values or the numbers min to max, then builds a
 * NumberPicker whose index i stands for _values[i]; getValue and setValue convert between index
 * and value. _user stays false while code moves the wheel, so only turns by the user reach onUser,
 * which writes the binding and runs the action. init, newWheel and boxParams are shared with
 * subclasses that build their own wheels.
 */
package com.mivenex.ViewCreator;

import android.content.Context;
import android.graphics.Rect;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Wheel picker. With "options" children (each "label" and "value", the value defaulting to the
 * key) it picks one of them; without, a number from "min" to "max". The field holds the picked
 * value; turning the wheel writes it to the binding and runs the node's action.
 */
public class CreatorAbsWheel extends IViewCreator {

	NumberPicker _wheel;
	final List<String> _values = new ArrayList<>();
	/**
	 * False during create and updateField, so moves made by code do not count as user turns.
	 */
	boolean _user = false;

	/** A wheel over values, showing labels (labels may be null for plain numbers). */
	NumberPicker newWheel(Context ctx, List<String> values, String[] labels) {
		NumberPicker p = new NumberPicker(ctx);
		p.setMinValue(0);
		// With no values the wheel keeps its default range, and getValue returns "" instead of
		// indexing the empty list.
		if (!values.isEmpty()) {
			p.setMaxValue(values.size() - 1);
			p.setDisplayedValues(labels == null ? values.toArray(new String[0]) : labels);
		}
		// Wrapping is on unless "loop" is exactly "0".
		p.setWrapSelectorWheel(!_node.get("loop").equals("0"));
		// Blocks focus on the picker's inner text field, so a value is chosen by scrolling, not
		// typed.
		p.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		p.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				if (_user) {
					onUser();
				}
			}
		});
		return p;
	}

	RelativeLayout.LayoutParams boxParams() {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.leftMargin = (int) il;
		lp.topMargin = (int) it;
		lp.width = (int) iw;
		lp.height = (int) ih;
		return lp;
	}

	void init(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate) {
		// Calls the base create directly, so subclasses that override create can run the common
		// setup through init.
		super.create(vidx, parent, node, rect, rate);
		_trans = parent.trans();
		_prect = new Rect(rect);
		_node = node;
		initSize();
	}

	@Override
	public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate) {
		init(vidx, parent, node, rect, rate);
		String[] labels = null;
		TreeNode options = _node.node("options");
		if (options.size() > 0) {
			List<String> keys = options.enumerator(-1);
			labels = new String[keys.size()];
			for (int i = 0; i < keys.size(); i++) {
				TreeNode opt = options.node(keys.get(i));
				_values.add(opt.get("value").isEmpty() ? keys.get(i) : opt.get("value"));
				labels[i] = Lang.get(opt, "label");
			}
		} else {
			// For example, min 1 and max 3 give the values "1", "2", "3"; a max below min gives
			// none.
			for (int v = _node.getInt("min"); v <= _node.getInt("max"); v++) {
				_values.add("" + v);
			}
		}
		_gv = _wheel = newWheel(parent.getContext(), _values, labels);
		styleLayout(_wheel);
		if (ViewHelper.hasBind(_node)) {
			setValue(ViewHelper.getBind(_node));
		}
		_user = true;
		parent.addView(_wheel, boxParams());
		return 0;
	}

	public String getValue() {
		// The wheel's index picks the value.
		return _values.isEmpty() ? "" : _values.get(_wheel.getValue());
	}

	public void setValue(String v) {
		// A value not in the list leaves the wheel where it is.
		int i = _values.indexOf(v);
		if (i >= 0) {
			_wheel.setValue(i);
		}
	}

	void onUser() {
		if (ViewHelper.hasBind(_node)) {
			ViewHelper.setBind(_vidx, _node, getValue());
		}
		// The binding is written whenever one exists, but the action runs only when the node has
		// one.
		if (_node.has("action")) {
			CmdHelper.viewAction(_vidx, _widget, _node, null, _trans + _node.get("trans_subfix"));
		}
	}

	@Override
	public boolean updateField(TreeNode data) {
		if (data != null && !_node.get("field").isEmpty() && data.has(_node.get("field"))) {
			// Keeps the field update from counting as a user turn.
			_user = false;
			setValue(FormatterHelper.get(_node, data));
			_user = true;
		}
		return true;
	}

	@Override
	public boolean setField(TreeNode data) {
		if (data != null && !_node.get("field").isEmpty()) {
			data.set(_node.get("field"), getValue());
		}
		return true;
	}
}
