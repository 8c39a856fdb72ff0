/*
 * Lays out a panel of selectable child views in a grid, with one child marked as selected at a
 * time. create sizes the panel from the node and its parent and works out cell size and spacing.
 * createChild then builds each configured item through ViewHelper, registers it in the shared view
 * list, positions the visible ones cell by cell and selects a default. Clicking a child calls
 * setSelect, which swaps backgrounds between the old and new selection. When asked to notify,
 * setSelect also sends the chosen index and value to a bound view or to the main activity tab bar.
 * updateField and onResize reapply a selection from a "sys_tabidx" value without sending that
 * notice again.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.View.MyRelativeLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CreatorAbsTabtrip extends IViewCreator {

	Rect _rect;
	List<ChildItem> _childitem = new ArrayList<ChildItem>();
	MyRelativeLayout _layout;// 最外面层布置
	protected ScrollView _scroll;

	float cellWidth;
	float cellHeight;
	int cellCount; // 单元格个数
	float cellHorizontalSpace;
	float cellVerticalSpace;

	/**
	 * Currently selected child, whose background setSelect resets to normal when another child is
	 * chosen.
	 */
	ChildItem _lastsel;


	@Override
	public void changeLang(TreeNode lang) {
		
	}
	
	@Override
	public boolean setField(TreeNode node) {
		return true;
	}
	
	@Override
	public void onResize() {

		// Recomputes the panel geometry. In scroll mode the panel is removed and re-added to the
		// scroll view at 0,0, while the scroll view takes the panel's position.
		initSize();

		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		//面板的大小和位置
		lp.leftMargin = (int) il;
		lp.topMargin = (int) it;
		lp.width = (int) iw;
		lp.height = (int) ih;

		_layout._iw = (int) iw;
		_layout._ih = (int) ih;

		if (_node.get("scroll").equals("1") && _scroll != null) {
			LayoutParams s_lp = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
			s_lp.leftMargin = lp.leftMargin;
			s_lp.topMargin = lp.topMargin;
			s_lp.width = (int) iw;
			s_lp.height = (int) ih;

			_scroll.removeAllViews();
			_scroll.setLayoutParams(s_lp);

			lp.topMargin = 0;
			lp.leftMargin = 0;
			_scroll.addView(_layout, lp);
		}
		else{
			_layout.setLayoutParams(lp);
		}
		// Restores the selection from the cached transaction after the relayout.
		updateField(UtilsApp.gsTxnCache());
	}

	@Override
	public int create(int vidx,MyRelativeLayout parent,TreeNode node,Rect rect,float divide) {
		_rect = new Rect();
		super.create(vidx, parent, node, rect, divide);

		_vidx = vidx;
		_layout = new MyRelativeLayout(parent.getContext());
		_layout._trans = parent.trans();
		_layout._title_height = parent._title_height;

		_prect = new Rect(rect);

		_node = node;
		_parent = parent;

		initSize();
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		//面板的大小和位置
		lp.leftMargin = (int) il;
		lp.topMargin = (int) it;
		lp.width = (int) iw;
		lp.height = (int) ih;

		_layout._iw = (int) iw;
		_layout._ih = (int) ih;
		// Logical width and height fall back to the creator's w and h when logic_width or
		// logic_height is not positive.
		_layout._vw = (_node.getInt("logic_width") > 0) ? _node.getInt("logic_width") : w;
		_layout._vh = (_node.getInt("logic_height") > 0) ? _node.getInt("logic_height") : h;
		_rect.left = 0;
		_rect.top = 0;
		_rect.right = (int) iw;
		_rect.bottom = (int) ih;

		styleLayout(_layout);
		// A missing or non-positive cell count becomes 1, which also keeps the spacing below from
		// dividing by zero.
		cellCount = _node.getInt("cell");
		if (cellCount <= 0)
			cellCount = 1;
		cellWidth = parent.getX(_node.getInt("iw"));
		cellHeight = parent.getYofX(_node.getInt("ih"));
		// Leftover width is spread between columns: with iw 400 and three cells of 100 the gap is
		// (400 - 300) / 2 = 50; a single column gets no gap.
		cellHorizontalSpace = cellCount > 1 ? ((iw - cellWidth * cellCount) / (cellCount - 1)) : 0.0f;// 两个格子之间横向距离
		// The row gap equals the column gap unless vspace is set.
		cellVerticalSpace = (_node.getInt("vspace") > 0) ? parent.getYofX(_node.getInt("vspace")) : cellHorizontalSpace;

		createChild(node);

		if(_node.get("visibile.default").equals("0")){
			_layout.setVisibility(View.GONE);
		}

		if (_node.get("style.background.color").isEmpty() == false)
			_layout.setBackgroundColor(DensityUtil.getArgb(_node.get("style.background.color")));
		else if (_node.has("style.layer"))
			_layout.setBackground(DensityUtil.getLayer(_node.node("style.layer")));
		if (_node.has("style.alpha"))
			_layout.setAlpha(_node.getFloat("style.alpha"));

		// hasspace places the panel at rect.top and reports its height as consumed space; the
		// other branches report 0.
		if(_node.get("hasspace").equals("1")){
			lp.topMargin = rect.top;
			parent.addView(_layout, lp);
			return lp.height;
		}
		else{
			// In scroll mode the scroll view takes the panel's margins and size, and the panel
			// sits inside it at 0,0.
			if (_node.get("scroll").equals("1")) {
				_scroll = new ScrollView(parent.getContext());
				LayoutParams s_lp = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
				s_lp.leftMargin = lp.leftMargin;
				s_lp.topMargin = lp.topMargin;
				s_lp.width = (int) iw;
				s_lp.height = (int) ih;
				_scroll.setLayoutParams(s_lp);

				lp.topMargin = 0;
				lp.leftMargin = 0;
				parent.addView(_scroll, s_lp);
				_scroll.addView(_layout, lp);
			} else
				parent.addView(_layout, lp);
		}
		return 0;
	}

	protected void createChild(TreeNode node){
		Rect rc = new Rect();

		TreeNode items = node.node("items");
		float divide = node.getFloat("rate");

		// New child creators are inserted in order just before the list's last entry, or at index
		// 0 when the list is empty; vpos advances after each insert.
		List<IViewCreator> vlist = ViewHelper.getViewList(_vidx);
		int vpos = vlist.size();
		if (vpos > 0)
			vpos = vpos - 1;
		Iterator<String> it = items.enumerator(-14).iterator();
		while (it.hasNext()) {
			String key = it.next();
			TreeNode sitem = items.node(key);
			IViewCreator cc = ViewHelper.newViewCreator(sitem.get("type"), _widget);
			if (cc != null) {
				cc.setId(sitem.get("id"));
				// Each child is created in a cell-sized rect at the origin; its real position is
				// set in the layout pass below.
				rc.set(0, 0, (int) cellWidth, (int) cellHeight);
				vlist.add(vpos, cc);
				ChildItem child = new ChildItem(cc);
				child._cfg = sitem;
				child._idx = _childitem.size();
				_childitem.add(child);
				cc.setTrans(_layout.trans());
				cc.create(_vidx, _layout, sitem, rc, divide);
				vpos++;

				// The tag is the child's index in _childitem, which the click listener uses to
				// find the child again.
				cc.getView().setTag(child._idx);
				cc.getView().setClickable(true);
				View v = cc.getView();
				//默认背景色
				v.setBackground(ImageLoader.getDrawable(v.getContext(),sitem.get("style.background.normal")));
				// Unselected background priority: the item's colour, then the item's image, then
				// the panel's colour, then the panel's image.
				if (sitem.get("style.background.clr_normal").isEmpty() == false)
					v.setBackgroundColor(DensityUtil.getArgb(sitem.get("style.background.clr_normal")));
				else if (!sitem.get("style.background.normal").isEmpty())
					v.setBackground(ImageLoader.getDrawable(v.getContext(), sitem.get("style.background.normal")));
				else if (!_node.get("style.background.clr_normal").isEmpty())
					v.setBackgroundColor(DensityUtil.getArgb(_node.get("style.background.clr_normal")));
				else if (!_node.get("style.background.normal").isEmpty())
					v.setBackground(ImageLoader.getDrawable(v.getContext(), _node.get("style.background.normal")));

				cc.getView().setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						int idx = (Integer) v.getTag();
						setSelect(_childitem.get(idx), true);
					}
				});
			}
		}
		// Grid placement runs only when a cell width is configured. Hidden children take no cell,
		// so the visible ones pack by ridx; with 3 columns, ridx 4 goes to column 1 of row 1.
		if (_node.getInt("iw") > 0) {
			int ridx = 0; //索引
			for (int i = 0; i < _childitem.size(); i++) {
				ChildItem child = _childitem.get(i);
				View v = child._creator.getView();

				if (v.getVisibility() == View.VISIBLE) {
					LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
					lp.leftMargin = (int) (0 + (ridx % cellCount) * cellWidth + (ridx % cellCount) * cellHorizontalSpace);
					lp.topMargin = (int) (0 + (ridx / cellCount) * (cellHeight + cellVerticalSpace));
					lp.width = (int) (cellWidth);
					lp.height = (int) cellHeight;
					v.setLayoutParams(lp);
					ridx++;
				}
				// Records each child's visibility after the layout pass.
				child._hide = v.getVisibility();
			}
		}
		if(_childitem.size()>0){ //默认选择一个
			// Selects the defidx child with notification on, so a bound view learns the starting
			// tab.
			setSelect(_childitem.get(_node.getInt("defidx")), true);
		}
	}

	/**
	 * Resets the previous selection to its normal background. The new item then gets a background
	 * in which its own normal colour or image still outranks the panel's selected colour or image.
	 */
	public void setSelect(ChildItem item, boolean action) {
		if (_lastsel != null) {
			View v = _lastsel._creator.getView();
			if (_lastsel._cfg.get("style.background.clr_normal").isEmpty() == false)
				v.setBackgroundColor(DensityUtil.getArgb(_lastsel._cfg.get("style.background.clr_normal")));
			else if (!_lastsel._cfg.get("style.background.normal").isEmpty())
				v.setBackground(ImageLoader.getDrawable(v.getContext(), _lastsel._cfg.get("style.background.normal")));
			else if (!_node.get("style.background.clr_normal").isEmpty())
				v.setBackgroundColor(DensityUtil.getArgb(_node.get("style.background.clr_normal")));
			else if (!_node.get("style.background.normal").isEmpty())
				v.setBackground(ImageLoader.getDrawable(v.getContext(), _node.get("style.background.normal")));
		}
		View v = item._creator.getView();
		if (item._cfg.get("style.background.clr_normal").isEmpty() == false)
			v.setBackgroundColor(DensityUtil.getArgb(item._cfg.get("style.background.clr_normal")));
		else if (!item._cfg.get("style.background.normal").isEmpty())
			v.setBackground(ImageLoader.getDrawable(v.getContext(),item._cfg.get("style.background.normal")));
		else if (!_node.get("style.background.clr_selected").isEmpty())
			v.setBackgroundColor(DensityUtil.getArgb(_node.get("style.background.clr_selected")));
		else if (!_node.get("style.background.selected").isEmpty())
			v.setBackground(ImageLoader.getDrawable(v.getContext(), _node.get("style.background.selected")));
		_lastsel = item;

		// The item's value is written under the panel's field. With a bind target, the index is
		// added as sys_tabidx, the target is updated, and then ViewHelper.updateField is called
		// with the swap data. Without a bind target, apptab switches the main activity tab.
		if (action) {//向绑定发送通知消息，告诉更新
			TreeNode txn = new TreeNode();
			if (_node.has("field"))	{
				txn.set(_node.get("field"), item._cfg.get("value"));
			}

			if (_node.get("bind").isEmpty() == false) {
				IViewCreator cc = ViewHelper.getCreator(_vidx,_node.get("bind"));
				if (cc != null) {
					txn.set("sys_tabidx", "" + item._idx);
					cc.updateField(txn);
					ViewHelper.updateField(_vidx, UtilsApp.gsSwap());
				}
			}
			else if(_node.get("apptab").equals("1")){
				//通知mainActivity更新
				MainActivity._mainAct.setTabItem(item._idx);
			}
		}
	}

	@Override
	public boolean updateField(TreeNode node) {
		// Acts only on a nonempty sys_tabidx after create has run, and selects with action false
		// so no notification is sent back out.
		if(cellCount != 0 && _layout != null && node.get("sys_tabidx").isEmpty() == false){
			int idx = node.getInt("sys_tabidx");

			if (idx < _childitem.size())
				setSelect(_childitem.get(idx), false);//仅仅变化，不再通知
		}
		return true;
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
	public View getView() {
		return _layout;
	}

	/**
	 * Links a child creator to its config node, its index in _childitem and its visibility after
	 * the layout pass; that visibility starts as GONE.
	 */
	class ChildItem{ //仅仅用于这个 cell  布局的 child
		public IViewCreator _creator; //保存对象
		public int _hide; //是否隐藏
		public TreeNode _cfg; //配置信息
		public int _idx; //索引

		public ChildItem(IViewCreator creator) {
			_creator = creator;
			_hide = View.GONE;
		}
	}
}
