package com.mivenex.View;

import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.jbs.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid of buttons from a widget config: one button per child of "items" (text from its "label"),
 * "cell" buttons a row (at least 1), rows "lineheight" dp high (44 when unset) and "linespace" dp
 * apart. A tap runs the item's action through CmdHelper.viewAction with this view's _trans.
 */
public class ButtonListView extends RelativeLayout {

	public String _trans = "";			// 数据交换path

	private final int _vidx;
	private final TreeNode _widget;
	private final List<Button> _buttons = new ArrayList<>();
	private final List<TreeNode> _items = new ArrayList<>();

	public ButtonListView(int vidx, MyRelativeLayout parent, TreeNode widget) {
		super(parent.getContext());
		_vidx = vidx;
		_widget = widget;
		_trans = parent.trans();
	}

	/**
	 * Builds the buttons inside rect (its width is shared by the columns) and returns the height
	 * they take.
	 */
	public float initView(TreeNode node, Rect rect) {
		removeAllViews();
		_buttons.clear();
		_items.clear();

		TreeNode items = node.node("items");
		int cols = node.getInt("cell");
		if (cols <= 0)
			cols = 1;
		float lh = node.getFloat("lineheight");
		int rowh = DensityUtil.dip2px(getContext(), lh > 0 ? lh : 44f);
		int space = DensityUtil.dip2px(getContext(), node.getFloat("linespace"));
		int colw = (rect.width() - (cols - 1) * space) / cols;

		int idx = 0;
		for (String key : items.enumerator(-1)) {
			final TreeNode item = items.node(key);
			Button btn = new Button(getContext());
			btn.setText(Lang.get(item, "label"));
			btn.setTextColor(Color.WHITE);
			btn.setGravity(Gravity.CENTER);
			btn.setBackgroundResource(R.drawable.btn_blue_rect_selector);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (item.has("action"))
						CmdHelper.viewAction(_vidx, _widget, item, null, _trans);
				}
			});
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(colw, rowh);
			lp.leftMargin = rect.left + (idx % cols) * (colw + space);
			lp.topMargin = rect.top + (idx / cols) * (rowh + space);
			addView(btn, lp);
			_buttons.add(btn);
			_items.add(item);
			idx++;
		}
		int rows = (idx + cols - 1) / cols;
		return rows == 0 ? 0 : rows * rowh + (rows - 1) * space;
	}

	/**
	 * Sets the button texts again (after a language change).
	 */
	public void changeLang(TreeNode lang) {
		for (int i = 0; i < _buttons.size(); i++)
			_buttons.get(i).setText(Lang.get(_items.get(i), "label"));
	}

	/**
	 * Background image by name (ImageLoader path).
	 */
	public void setBackground(String img) {
		setBackground(ImageLoader.getDrawable(getContext(), img));
	}
}
