/*
 * Lays out a node's items one below another in the parent layout. For each item it creates a view
 * creator through ViewHelper and registers it in the view list for this index. Each child reports
 * the height it used, and a running top offset grows by that amount plus the line spacing and the
 * item's own space. The container adds no view of its own: getView returns the parent layout and
 * create returns 0.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

import java.util.List;

public class CreatorContainer extends IViewCreator {

	
	protected HorizontalScrollView		_hscroll;				// 水平
	protected ScrollView				_scroll;		
	
	Rect		_rect;
	MyRelativeLayout	_layout;
	
	TreeNode		updswap = new TreeNode();
	int				_idx;

	@Override
	public int create(int vidx, MyRelativeLayout parent
						, TreeNode node, Rect prect, float rate) {
		_rect = new Rect();
		super.create(vidx, parent, node, prect, rate);
		
		_idx	 = vidx;
		_layout	 = parent;
		_trans	 = parent.trans();
		_prect	 = new Rect(prect);
		_node	 = node;
		_parent	 = parent;

		createChild(node);
		
		return 0;
	}
	
	protected void createChild(TreeNode	node) {
		  
			TreeNode		items = node.node("items");
			List<IViewCreator>	vlist = ViewHelper.getViewList(_idx);

			float	top = 0f;
			float	rate = node.getFloat("rate");
			Rect	rtItem = new Rect();
			
			// 间隔
			float	linespace = node.getFloat("linespace");
			float	lineheight;
			// lineheight_px above 10 is scaled by ih / h, so 90 with h 1334 and ih 667 gives 45. A
			// lineheight below 0.1 means 45 dp, and any other lineheight is taken in dp.
			if (node.getFloat("lineheight_px") > 10f) {
				lineheight = node.getFloat("lineheight_px") / h * ih;
			} else if (node.getFloat("lineheight") < 0.1) {
				lineheight = DensityUtil.dip2px(_parent.getContext(), 45f);
			} else {
				lineheight = DensityUtil.dip2px(_parent.getContext()
						, node.getFloat("lineheight"));
			}
	
			for (String child : items.enumerator(-14)) {
				
				TreeNode		nodeNew = items.node(child);
				IViewCreator	creator = ViewHelper.newViewCreator(nodeNew.get("type"), _widget);

				if (creator != null) {

					// Converts the logic height to pixels; a height of 100 with _ih 1200 and _vh
					// 600 gives 200.
					float	itemHeight = nodeNew.getFloat("height") * _layout._ih / _layout._vh;
					
					creator.setId(nodeNew.get("id"));
					
					// 高度取屏
					if (nodeNew.get("height").equals("match")) {
						itemHeight = _prect.bottom - _prect.top;
					}else if(itemHeight<0.01) {
						itemHeight = lineheight;
					}
					rtItem.left = 0;
					rtItem.top = 0;
					rtItem.right = _layout._iw;
					// The rectangle's top stays 0 while its bottom carries the running offset plus
					// the item height.
					rtItem.bottom = (int)(itemHeight + top);
		
					// The creator is registered before create runs.
					vlist.add(creator);
					int h = creator.create(_idx, _layout, nodeNew, rtItem, rate);

					// A negative result leaves the offset unchanged; a result of 0 still adds
					// linespace and the item's space.
					if (h >= 0) {
						top = top + h + linespace + DensityUtil.dip2px(_layout.getContext()
								, nodeNew.getFloat("space"));
					}
				}
			}
	}
	
	@Override
	public void onResize() {
	}

	@Override
	public boolean verify() {
		return false;
	}

	@Override
	public String getLabel() {
		return "";
	}

	@Override
	public boolean setField(TreeNode data) {
		return true;
	}

	@Override
	public boolean updateField(TreeNode data) {
		return true;
	}

	@Override
	public View getView() {
		return _layout;
	}

	@Override
	public void changeLang(TreeNode lang) {
	}
}
