/*
 * Builds a list row holding one button and returns the row's height so the list can place the next
 * row below it. create records the parent's transaction, the row rect and the node, then sizes,
 * places and styles the button. It sets the label, wires the tap and adds the button to the
 * parent. changeLang re-reads the label.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

/**
 * List row button: "label" on a button placed in the row by "offset"/"align" (resetRect), styled
 * by the button style; a tap runs the node's action.
 */
public class CreatorButton extends IViewCreator {

	Button _button;

	@Override
	public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate) {
		super.create(vidx, parent, node, rect, rate);
		_trans = parent.trans();
		_prect = new Rect(rect);
		_node = node;
		initSizeFlat();
		// _gv, _text and _button all point to the same Button, so base-class code that works on
		// the general or text view acts on this button.
		_gv = _text = _button = new Button(parent.getContext());
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		resetRect(_button, _node, parent, rect, lp);
		styleButton(_button);
		changeLang(null);
		_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The transaction name is the parent's trans with the node's "trans_subfix"
				// appended.
				CmdHelper.viewAction(_vidx, _widget, _node, null, _trans + _node.get("trans_subfix"));
			}
		});
		parent.addView(_button, lp);
		// The full row height is returned whatever size the button ends up, so the list advances
		// exactly one row.
		return rect.height();
	}

	@Override
	public void changeLang(TreeNode lang) {
		_button.setText(Lang.get(_node, "label"));
	}
}
