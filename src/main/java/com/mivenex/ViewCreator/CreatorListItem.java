package com.mivenex.ViewCreator;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

/**
 * List row: icon, "label" on the left, the field's value on the right, arrow, separator and row
 * background as the list style says. A tap on the row runs the node's action. Subclasses swap the
 * value view for an input, a switch, a check box or a picker.
 */
public class CreatorListItem extends IViewCreator {

	RelativeLayout _row;
	TextView _label;
	View _value;

	/**
	 * List-row form of a boxed widget: with no box configured (no width), the box is the row
	 * rect given to create.
	 */
	static void fitRow(IViewCreator c) {
		if (c.iw < 1) {
			c.il = c._prect.left;
			c.it = c._prect.top;
			c.iw = c._prect.width();
			c.ih = c._prect.height();
		}
	}

	/** The view on the right side of the row. */
	protected View newValue(Context ctx) {
		TextView text = new TextView(ctx);
		styleFieldLabel(text);
		text.setSingleLine();
		return text;
	}

	@Override
	public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate) {
		super.create(vidx, parent, node, rect, rate);
		_trans = parent.trans();
		_prect = new Rect(rect);
		_node = node;
		initSizeFlat();
		_gv = _row = new RelativeLayout(parent.getContext());
		_label = new TextView(parent.getContext());
		_value = newValue(parent.getContext());
		styleLabel(_label);
		_label.setSingleLine();
		styleListBackground(_row, rect);
		styleSeparator(_row, rect);
		addListIcon(_row, rect);
		setListLabelLayoutParams(_row, _label, rect, rate);
		setListTextLayoutParams(_row, _value, rect, rate);
		addListArrow(_row, rect);
		changeLang(null);
		if (clickable()) {
			_row.setClickable(true);
			_row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onRowClick();
				}
			});
		}
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(rect.width(), rect.height());
		lp.leftMargin = rect.left;
		lp.topMargin = rect.top;
		parent.addView(_row, lp);
		if (ViewHelper.hasBind(_node)) {
			TreeNode data = new TreeNode();
			data.set(_node.get("field"), ViewHelper.getBind(_node));
			updateField(data);
		}
		return rect.height();
	}

	protected boolean clickable() {
		return _node.has("action");
	}

	protected void onRowClick() {
		CmdHelper.viewAction(_vidx, _widget, _node, null, _trans + _node.get("trans_subfix"));
	}

	/** Shows the field's (formatted) value; subclasses put it into their own value view. */
	protected void show(String value) {
		((TextView) _value).setText(value);
	}

	@Override
	public boolean updateField(TreeNode data) {
		if (data != null && !_node.get("field").isEmpty() && data.has(_node.get("field"))) {
			show(FormatterHelper.get(_node, data));
		}
		return true;
	}

	@Override
	public void changeLang(TreeNode lang) {
		_label.setText(Lang.get(_node, "label"));
	}

	@Override
	public String getLabel() {
		return _label.getText().toString();
	}
}
