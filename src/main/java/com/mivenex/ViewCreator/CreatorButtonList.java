/*
 * Builds a ButtonListView from a widget node, places it in the parent rectangle, and later shows,
 * hides and re-skins it from form data. create sizes the view from its own content height, capped
 * to the space left on the tab form. It reports that height to the caller only when the node sets
 * hasspace to 1. updateField looks up the node's visibile and image maps, using values read from
 * the data under the node's field names.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.ButtonListView;
import com.mivenex.View.MyRelativeLayout;

public class CreatorButtonList extends IViewCreator {
	
	ButtonListView	_view;
	int				_input = 0;
	/**
	 * Image name last applied, so setBackground is called only when the chosen image changes.
	 */
	String			_simg;

	@Override
	public void changeLang(TreeNode lang) {
		_view.changeLang(lang);
	}

	@Override
	public int create(int vidx, MyRelativeLayout parent
						, TreeNode node, Rect prect, float rate) {
		Rect	srect = new Rect();
		
		_vidx = vidx;
		_prect = new Rect(prect);
		_node = node;
		_parent = parent;
		_view = new ButtonListView(vidx, parent, _widget);
		_gv = _view;
		
		initSize();
		RelativeLayout.LayoutParams prm;
		{
			prm = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT
					, RelativeLayout.LayoutParams.MATCH_PARENT);

			prm.leftMargin	= (int)il;
			prm.topMargin	= (int)it;
			prm.width		= (int)iw;
			prm.height		= (int)ih;
		
			srect.left		= 0;
			srect.top		= 0;
			srect.right		= prm.width;
			srect.bottom	= prm.height;
			
			// The view lays itself out in srect and returns its content height, which replaces ih
			// as the height used below.
			ch = _view.initView(_node, srect);
			
			prm.width = prect.right;
			// Keeps the view inside the tab form: with tabFormheight 1000 and prect.top 300, a
			// content height of 900 is cut to 700.
			if (ch > ConfigActivity.tabFormheight() - prect.top) {
				ch = ConfigActivity.tabFormheight() - prect.top;
			}

			prm.topMargin = (int)it;		
			prm.height = (int)ch;
			if (prm.topMargin < prect.top) {
				prm.topMargin = prect.top;
			}
		}

		// With hasspace 1 the view is pinned to prect.top and its height is returned, so the
		// caller advances past it; otherwise 0 is returned and no vertical space is claimed.
		if (node.get("hasspace").equals("1")) {
			prm.topMargin = 	prect.top;
			parent.addView(_view, prm);
			return prm.height;
		}
		else {
			parent.addView(_view, prm);
			return 0;
		}
	}

	@Override
	public boolean verify() { return false; }
	public String getLabel() { return null; }

	@Override
	public boolean updateField(TreeNode data) {

		TreeNode statusNode = _node.node("visibile");
		String fieldName = _node.get("field");
		
		if (!fieldName.isEmpty()) {
			String fieldVal = data.get(fieldName);
			// An empty field value and a value with no entry both end up at the default status.
			String status = statusNode.get(fieldVal.isEmpty() ? "default" : fieldVal);
			if (status.isEmpty()) {
				status = statusNode.get("default");
			}
			if (status.equals("1") || status.equalsIgnoreCase("true")) {
				if (_view.getVisibility() != View.VISIBLE) {
					_view.setVisibility(View.VISIBLE);
				}
			} else {
				// A hidden view returns here, so the image below is not updated while it stays
				// hidden.
				if (_view.getVisibility() != View.GONE) {
					_view.setVisibility(View.GONE);
					return true;
				}
				return true;
			}

			TreeNode imgNode = _node.node("image");
			fieldName = _node.get("field");
			fieldVal = "";
			// Joins the values of field, field1, field2 and so on, stopping after the first empty
			// value; values x and y followed by an empty one give the image key xy.
			for (int i = 0; ; i++) {
				String strVal = data.get(fieldName);
				fieldVal = fieldVal + strVal;
				fieldName = _node.get("field" + (i + 1));
				if (strVal.isEmpty()) {
					break;
				}
			}
			if (fieldVal.isEmpty()) {
				fieldVal = "default";
			}

			String img = imgNode.get(fieldVal);
			if (img.isEmpty()) {
				img = imgNode.get("default");
			}
			if (!img.isEmpty()) {

				if (!img.equals(_simg)) {
					_simg = img;
					_view.setBackground(img);
				}
			} else {
				 _view.setBackgroundResource(0);
			}
		}
		return true;
	}

	@Override
	public boolean	setField(TreeNode data) {
		return true;
	}
}
