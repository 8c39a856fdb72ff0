/*
 * Shows the rows of a data set in a ListView, building each row from a widget template and filling
 * it with that row's data. The row node starts as the global transaction node named datalist plus
 * txncode. updateField passes the data's source node or its rows node to setData. setData rebuilds
 * the key list on the UI thread and notifies the adapter. The adapter's getView builds a template
 * layout the first time a row view is created. For every row shown, it points that layout at a
 * transaction path ending in the row key and pushes the row's fields into it.
 */
package com.mivenex.ViewCreator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.jbs.R;

import java.util.ArrayList;
import java.util.List;

public class CreatorDataList extends IViewCreator  {
	
	// ViewHolder类
	public final class ViewHolder {

	    /**
	     * Index of the widget tree that ViewHelper built for this row layout; -1 until that
	     * happens.
	     */
	    public int      vid = -1;
	    public MyRelativeLayout layout;

	  }
	
	// 适配器 
	public class MyListAdapter extends BaseAdapter {
		
	    private LayoutInflater mInflater;

	    public MyListAdapter(Context context) {
	        this.mInflater = LayoutInflater.from(context);
	    }
		
		//Item的个数应为_rows节点下面的数据个数
		@Override
		public int getCount() {
			if (_list == null) {
				return 0;
			}
			else {
				return _list.size();
			}
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder	viewHolder;
			Rect		rect = new Rect();
			
			TreeNode	cell;
			TreeNode	cellInfo;

			cell = _rows.node(_list.get(position));
			
	        if (convertView == null) {
	        	// The template key is tbcell, extended by the row's value under the field named by
	        	// tbcell_field; tbcell cell_ with a row value of a selects cell_a.
	        	String	cellkey = _node.get("tbcell");
	            if (cellkey.isEmpty()) {
	            	// Without a template key an empty row view is returned.
	            	return new View(parent.getContext());
	            }
	            if (!_node.get("tbcell_field").isEmpty()) {
	            	cellkey += cell.get(_node.get("tbcell_field"));
	            }
	        	cellInfo = _widget.node(cellkey);
	        	
	            viewHolder = new ViewHolder();
	            convertView = mInflater.inflate(R.layout.fragment_table_panel, null);
	            viewHolder.layout = (MyRelativeLayout)convertView.findViewById(R.id.layout);
	            viewHolder.layout._iw = (int) iw;
	            // Row pixel height keeps the template's aspect ratio: a 375 by 80 template at iw
	            // 750 gives 160.
	            viewHolder.layout._ih = (int)(cellInfo.getInt("height") * iw / cellInfo.getInt("width"));
	            viewHolder.layout._vw = cellInfo.getInt("width");
	            viewHolder.layout._vh = cellInfo.getInt("height");
	            
	            // The returned index is how later calls address this row's widgets.
	            viewHolder.vid = ViewHelper.create(_widget, cellInfo
	            			, viewHolder.layout, rect);
 
	            convertView.setTag(viewHolder);
	            
	            {
	            	// transparent uses the bundled transparent drawable. An @ name is resolved
	            	// through ResUtil and applied only when an id above 0 is found. Any other
	            	// non-empty name is loaded as an image, and an empty value keeps the inflated
	            	// background.
	            	String	res = _node.get("background.image");
	            	
	                if (res.equalsIgnoreCase("transparent")) {
	                	viewHolder.layout.setBackgroundResource(R.drawable.transparent);
	                } else if (!res.isEmpty()) {
	                	viewHolder.layout.setBackgroundResource(0);
	                	if (res.charAt(0) == '@') {
	                		int	r = ResUtil.getDraw(res);
	                		if (r > 0) {
		                		viewHolder.layout.setBackgroundResource(r);
	                		}
	                	} else {
	                		viewHolder.layout.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), res));
	                	}
	                }
	            }
	            	            
	         } else {
	            // A recycled view keeps the template chosen when it was first inflated; a view
	            // with no holder is returned unchanged.
	            viewHolder = (ViewHolder) convertView.getTag();
	            if (viewHolder == null) {
	            	return convertView;
	            }
	            if (viewHolder.vid == -1) {
	            	ViewHelper.release(viewHolder.vid);
	            }
	        }
	        // A source key replaces the transaction prefix for this row and every later one.
	        if (!_node.get("source").isEmpty()) {
	        	_trans = _node.get("source");
	        }
	        // For a prefix of datalist.q1 and a row key of r3, the row's widgets get
	        // datalist.q1.r3.
	        ViewHelper.setTrans(viewHolder.vid, _trans + "." + _list.get(position));
	        ViewHelper.updateField(viewHolder.vid, cell);
	        
	        return convertView;
		}
	}

	private ListView	_layout;
	private MyListAdapter	_adapter;
	/**
	 * Row data keyed by row key; _list holds those keys in display order, and list positions index
	 * into it.
	 */
	protected TreeNode		_rows = new TreeNode();
	private	List<String>	_list = new ArrayList<>();
	
	@Override
	public int create(int vidx, MyRelativeLayout parent
					, TreeNode node, Rect prect, float rate) {
		
		_node = node;
		_parent = parent;
		_vidx = vidx;
		
		_gv = _layout	= new ListView(parent.getContext());
		_layout.setClipToPadding(false);
		_layout.setClipChildren(false);
		_trans		= "datalist." + _node.get("txncode");
		_rows 		= UtilsApp.gsTrans().node(_trans);
		
		_prect 		= new Rect(prect);
		
		initSize();

		_adapter 	= new MyListAdapter(parent.getContext());

		_layout.setAdapter(_adapter);
		_layout.setDivider(new ColorDrawable(Color.TRANSPARENT));
		
		RelativeLayout.LayoutParams prm;
		prm = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT
				, RelativeLayout.LayoutParams.WRAP_CONTENT);

		prm.leftMargin	= (int)il;
		prm.topMargin	= (int)it;
		prm.width		= (int)iw;
		prm.height		= (int)ih;
		
		styleLayout(_layout);
		parent.addView(_layout, prm);
		return 0;
	}

	
	@Override
	public boolean verify() {
		return false;
	}

	@Override
	public String getLabel() {
		return null;
	}

	@Override
	public boolean setField(TreeNode data) {
		return true;
	}

	@Override
	public boolean updateField(TreeNode data) {
		// source takes precedence over rows; data with neither leaves the list as it is.
		if (_node.has("source")) {
			setData(data.node(_node.get("source")));
		} else if (data.has("rows")) {
			setData(data.node("rows"));
		}
		return true;
	}
	
	public void viewDidAppear() {

	}
	
	public void	setData(TreeNode rows) {
		// The copy is made on the calling thread, before the UI task runs.
		final TreeNode	data = new TreeNode();
		data.copy(rows);
		
		// Both the row copy and the key list are rebuilt on the UI thread, followed by the
		// adapter refresh.
		MainActivity.topActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
				_list.clear();
				_rows.clear();
				_rows.copy(data);
				// The order of enumerator(-1) fixes the on-screen row order.
				for (String key : _rows.enumerator(-1)) {
					_list.add(key);
				}
				// Notifying only after both the keys and the rows are rebuilt means getView sees
				// them matching.
				_adapter.notifyDataSetChanged();
            }

        });
	}
}
