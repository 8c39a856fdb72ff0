/*
 * Builds a positioned image view from a configuration TreeNode and keeps its visibility and
 * picture in step with data values. create reads the node's layout, default image, alpha and click
 * settings, then adds the view to the parent widget. onResize reapplies the same margins and size
 * after initSize recomputes them. updateField maps a concatenated data value to a visibility flag
 * and an image through the node's visibile and image tables, and setField writes the formatted
 * value back into a data node.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.LImageView;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsImgLocal extends IViewCreator
{
	LImageView	_view;
	String		_simg;
	String		_sbg;
	String		_fld;
	int			_idx;
	TreeNode	_act;
	int			_input;
	
	// 尺寸发生改变
	@Override
	public void onResize()
	{
		// initSize must run first, because il, it, iw and ih are read right after it and the new
		// params replace the view's old ones wholesale.
		this.initSize();
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		param.leftMargin = (int)il;
		param.topMargin = (int)it;
		param.width = (int)iw;
		param.height = (int)ih;
		_view.setLayoutParams(param);
	}
	
	// 创建视觉对象
	@Override
	public int create(final int idx, MyRelativeLayout widget, TreeNode node, Rect rParent, float dhight)
	{
		super.create(idx, widget, node, rParent, dhight);
		
		// _gv holds the same view for the base class, and _view is the typed handle every method
		// here uses.
		_gv = _view = new LImageView(widget.getContext());
		_view._node = node;
		
		_prect = new Rect(rParent);
		_node = node;
		_parent = widget;
		this.initSize();
		
		//分类赋值
		_idx = idx;
		_act = _node.node("actions");
		_delay = _node.getInt("delay");
		//概要处理
		int ext = 0;
		
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		param.leftMargin = (int)il;
		param.topMargin = (int)it;
		param.width = (int)iw;
		param.height = (int)ih;
		
		// 可见性处理
		_simg = node.get("visibile.default");
		// Anything except the exact string "1", including a missing key, hides the view from the
		// start.
		if (!_simg.equals("1"))_view.setVisibility(View.GONE);
		
		_sbg = node.get("image.flush");
		
		_simg = node.get("image.default");
		// A default image takes priority, and the field name is kept in _fld only when no default
		// image is configured.
		if (!_simg.isEmpty())_view.setImage(_simg);
		else if (_node.has("field"))
			_fld = _node.get("field");

		if (_node.has("style.alpha")) _view.setAlpha(_node.getFloat("style.alpha"));
		// Both alpha keys can apply and the later one wins: style.alpha 0.5 with alpha 0.8 leaves
		// 0.8, while an alpha below 0.1 is ignored so the style value stays.
		if (_node.getFloat("alpha") >= 0.1) _view.setAlpha(_node.getFloat("alpha"));

		if (_node.get("longclick").equals("1")||_node.getInt("tkeep") > 2)
		{
			_view.setLongClickable(true);
			_view.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					CmdHelper.viewAction(_idx, _widget, _node, null, _trans);
					// Returning false leaves the long click unconsumed by this listener.
					return false;
				}
			});
		}
		if (_node.get("click").equals("1") || _node.get("clickable").equals("1"))
			_view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// On each click the node's trans_subfix is appended to the base transition
					// before the action runs.
					String trans = _trans+_node.get("trans_subfix");
					CmdHelper.viewAction(_idx, _widget, _node, null, trans);
				}
			});
		widget.addView(_view, param);
		
		// The view height is returned only when hasspace is "1", so the caller can reserve that
		// space; otherwise the result is 0.
		if (node.get("hasspace").equals("1"))ext = (int)ih;
		
		return ext;
	}

	// 从指定的地方设置文字信息
	@Override
	public boolean setField(TreeNode node)
	{
		String fld = _node.get("field");
		String val = FormatterHelper.get(_node, node);
		// Nothing is written when either the field name or the formatted value is empty, and the
		// result is true either way.
		if (!val.isEmpty() && !fld.isEmpty())
		{
			node.set(fld, val);
			Log.e(fld, val);
		}
		return true;
	}
	// 从指定的地方加载文字信息
	@Override
	public boolean updateField(TreeNode node)
	{
		boolean ret = true;
		TreeNode vis = _node.node("visibile");
		String fld = _node.get("field");

		if (node == null) return false;
		// With no field configured the view is left unchanged and true is returned.
		if (!fld.isEmpty())
		{
			String val = FormatterHelper.get(_node, node);
			String key = _node.get("field1");
			int i = 1;
			// Appends the data values of field1, field2 and so on while each is present: a
			// formatted "2" plus a field1 value of "3" gives "23", which becomes the key looked up
			// in the visibile table.
			while (!node.get(key).isEmpty())
			{
				val += node.get(key);
				i++;
				key = _node.get("field" + i);
				if (key.isEmpty())
				{
					break;
				}
			}
			if (val.isEmpty())
			{
				val = "empty";
				// An empty value maps to the "empty" entry when visibile defines one, otherwise
				// straight to "default".
				if (vis.get("empty").isEmpty()) val = "default";
			}
			String value = vis.get(val);
			if (value.isEmpty()) value = vis.get("default");
			// The view is shown only for "1" or a case-insensitive "true", and visibility is
			// changed only when it differs from the current state.
			if (!value.equals("1") && !value.equalsIgnoreCase("true"))
			{
				if (_view.getVisibility() != View.GONE) _view.setVisibility(View.GONE);
			}
			else
			{
				if (_view.getVisibility() != View.VISIBLE) _view.setVisibility(View.VISIBLE);
				// 根据字段赋值对象
				TreeNode pic = _node.node("image");
				String imgfield = _node.get("field");
				String fval = "";
				// Builds the image key the same way, starting from the formatted value and
				// stopping at the first numbered field with no data.
				for(int j = 0;;)
				{
					String tmp;
					if (j == 0)
						tmp = FormatterHelper.get(_node, node);
					else
						tmp = node.get(imgfield);
					fval += tmp;
					j++;
					imgfield = _node.get("field" + j);
					if (node.get(imgfield).isEmpty()) break;
				}
				String imgid = "default";
				if (!fval.isEmpty()) imgid = fval;
				// An unknown key falls back to the image table's "default" entry, and when neither
				// exists the background resource is cleared instead.
				String img = pic.get(imgid);
				if (img.isEmpty()) img = pic.get("default");
				if (!img.isEmpty())
				{
					_simg = img;
					_view.setImage(img);
				}
				else
					_view.setBackgroundResource(0);
			}
		}
		return ret;
	}
	// 综合判断
	@Override
	public boolean verify() { return false; }

	// 取得当前的显示内容
	@Override
	public String getLabel() { return null; }

}
