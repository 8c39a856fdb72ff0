/*
 * Builds a RadioGroup with one button per "options" child and keeps two parallel lists, so button
 * i stands for value i; getValue and setValue translate between the checked button and its value.
 * The _user flag separates taps from checks made by code: create and setValue keep it false while
 * they set buttons, so only a tap reaches onUser, which writes the binding and runs the action.
 * updateField feeds the field through setValue, setField reads getValue back, and changeLang
 * relabels the buttons in the same options order.
 */
package com.mivenex.ViewCreator;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * One choice out of the "options" children (each with "label" and "value", the value defaulting to
 * the child's key), in a column or, with "horizontal" "1", a row of equal cells. The field holds
 * the chosen value; a user choice writes it to the binding and runs the node's action.
 */
public class CreatorAbsRadioGroup extends IViewCreator {

	RadioGroup _group;
	/**
	 * Parallel to _values: create fills both in options order, and the button at index i stands
	 * for the value at index i.
	 */
	final List<CompoundButton> _buttons = new ArrayList<>();
	final List<String> _values = new ArrayList<>();
	/**
	 * False while buttons are checked by code, so onCheckedChanged ignores those changes; create
	 * sets it true only after applying the bound value.
	 */
	boolean _user = false;

	/**
	 * Factory for one option widget; a subclass can return another CompoundButton kind.
	 */
	protected CompoundButton newOption(Context ctx) {
		return new RadioButton(ctx);
	}

	protected boolean row() {
		// Only the exact string "1" gives a row; any other value gives a column.
		return _node.get("horizontal").equals("1");
	}

	@Override
	public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate) {
		super.create(vidx, parent, node, rect, rate);
		_trans = parent.trans();
		_prect = new Rect(rect);
		_node = node;
		initSize();
		_gv = _group = new RadioGroup(parent.getContext());
		boolean row = row();
		_group.setOrientation(row ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		styleLayout(_group);
		TreeNode options = _node.node("options");
		for (String key : options.enumerator(-1)) {
			TreeNode opt = options.node(key);
			CompoundButton b = newOption(parent.getContext());
			// RadioGroup tracks its checked child by id to keep only one checked, so each button
			// needs a distinct id.
			b.setId(View.generateViewId());
			styleAbsLabel(b);
			b.setText(Lang.get(opt, "label"));
			b.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton v, boolean checked) {
					if (_user) {
						onUser(v, checked);
					}
				}
			});
			_buttons.add(b);
			// An empty "value" falls back to the option key, so key "a" with no value stores "a".
			_values.add(opt.get("value").isEmpty() ? key : opt.get("value"));
			// Weight 1 with zero size along the group's orientation splits the space equally, e.g.
			// three options in a row get a third of the width each.
			_group.addView(b, row ? new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1)
					: new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		}
		// _user is still false here, so showing the bound value neither writes it back nor runs
		// the action.
		if (ViewHelper.hasBind(_node)) {
			setValue(ViewHelper.getBind(_node));
		}
		_user = true;
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.leftMargin = (int) il;
		lp.topMargin = (int) it;
		lp.width = (int) iw;
		lp.height = (int) ih;
		parent.addView(_group, lp);
		return 0;
	}

	/** The field value for the current choice. */
	protected String getValue() {
		// Returns the first checked button's value, or "" when none is checked.
		for (int i = 0; i < _buttons.size(); i++) {
			if (_buttons.get(i).isChecked()) {
				return _values.get(i);
			}
		}
		return "";
	}

	protected void setValue(String v) {
		// Saves the flag and restores it afterwards, so a call from create (false) or from
		// updateField (true) leaves it as it was, while the checks made here never reach onUser.
		boolean was = _user;
		_user = false;
		for (int i = 0; i < _buttons.size(); i++) {
			// A value that matches no option leaves every button unchecked.
			_buttons.get(i).setChecked(_values.get(i).equals(v));
		}
		_user = was;
	}

	protected void onUser(CompoundButton b, boolean checked) {
		// The group also reports the previous choice being unchecked; only the newly checked
		// button is acted on.
		if (!checked) {
			return;
		}
		// The group unchecks the old choice only after this call, so the value is the button's own.
		if (ViewHelper.hasBind(_node)) {
			// indexOf gives the tapped button's position, which maps it to its value.
			ViewHelper.setBind(_vidx, _node, _values.get(_buttons.indexOf(b)));
		}
		CmdHelper.viewAction(_vidx, _widget, _node, null, _trans + _node.get("trans_subfix"));
	}

	@Override
	public boolean updateField(TreeNode data) {
		// A field absent from data leaves the current choice as it is.
		if (data != null && !_node.get("field").isEmpty() && data.has(_node.get("field"))) {
			setValue(FormatterHelper.get(_node, data));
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

	@Override
	public void changeLang(TreeNode lang) {
		TreeNode options = _node.node("options");
		int i = 0;
		for (String key : options.enumerator(-1)) {
			// Walks options in the same order as create, so the label of the i-th key goes to the
			// i-th button.
			_buttons.get(i++).setText(Lang.get(options.node(key), "label"));
		}
	}
}
