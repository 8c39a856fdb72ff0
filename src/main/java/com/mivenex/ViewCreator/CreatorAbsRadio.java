/*
 * Single choice button: create sets the initial check from the binding before it attaches the
 * listener. The _user flag separates user taps, which go to onUser, from changes made by
 * updateField. newButton and value are the points subclasses can change.
 */
package com.mivenex.ViewCreator;

import android.content.Context;
import android.graphics.Rect;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

/**
 * One radio button with "label": checked while the field equals "value" (default "1"). Checking it
 * writes that value to the binding and runs the node's action.
 */
public class CreatorAbsRadio extends IViewCreator {

	CompoundButton _button;
	/** False while the state is set from data, so that change fires nothing. */
	boolean _user = false;

	protected CompoundButton newButton(Context ctx) {
		return new RadioButton(ctx);
	}

	protected String value() {
		return _node.get("value").isEmpty() ? "1" : _node.get("value");
	}

	@Override
	public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate) {
		super.create(vidx, parent, node, rect, rate);
		_trans = parent.trans();
		_prect = new Rect(rect);
		_node = node;
		initSize();
		// One button serves as _gv, _text and _button, so the shared label styling and language
		// code act on it.
		_gv = _text = _button = newButton(parent.getContext());
		styleAbsLabel(_button);
		changeLang(null);
		if (_node.get("enable").equals("0")) {
			_button.setEnabled(false);
		}
		// The state is set before the listener exists and before _user is true, so the initial
		// state fires no action.
		if (ViewHelper.hasBind(_node)) {
			_button.setChecked(ViewHelper.getBind(_node).equals(value()));
		}
		_button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton v, boolean checked) {
				if (_user) {
					onUser(checked);
				}
			}
		});
		// Only from here on do check changes count as the user's.
		_user = true;
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.leftMargin = (int) il;
		lp.topMargin = (int) it;
		lp.width = (int) iw;
		lp.height = (int) ih;
		parent.addView(_button, lp);
		return 0;
	}

	/** A user change: a radio only acts when it becomes checked. */
	protected void onUser(boolean checked) {
		// Unchecking does nothing; only a change to checked writes the binding and fires the
		// action.
		if (!checked) {
			return;
		}
		if (ViewHelper.hasBind(_node)) {
			ViewHelper.setBind(_vidx, _node, value());
		}
		CmdHelper.viewAction(_vidx, _widget, _node, null, _trans + _node.get("trans_subfix"));
	}

	@Override
	public boolean updateField(TreeNode data) {
		if (data == null || _node.get("field").isEmpty() || !data.has(_node.get("field"))) {
			return true;
		}
		_user = false;
		_button.setChecked(FormatterHelper.get(_node, data).equals(value()));
		_user = true;
		return true;
	}

	@Override
	public boolean setField(TreeNode data) {
		// Only a checked button writes its value; an unchecked one leaves the field in data as it
		// was.
		if (data != null && _button.isChecked() && !_node.get("field").isEmpty()) {
			data.set(_node.get("field"), value());
		}
		return true;
	}

	@Override
	public void changeLang(TreeNode lang) {
		_button.setText(Lang.get(_node, "label"));
	}
}
