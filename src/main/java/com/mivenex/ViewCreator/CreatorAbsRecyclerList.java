package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.View.MyRelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Data rows in a RecyclerView. Each row is built from the "tbcell" template of the screen (plus
 * the row's "tbcell_field" value when set) and filled from its row node; rows come from the update
 * node's "source" child, else "rows". A tap on a row runs the node's action with the row's
 * transaction path.
 */
public class CreatorAbsRecyclerList extends IViewCreator {

	/** One shown line: the template key, its data and its transaction path. */
	static class Item {
		String cell;
		TreeNode data;
		String trans;
		String key;

		Item(String cell, TreeNode data, String trans, String key) {
			this.cell = cell;
			this.data = data;
			this.trans = trans;
			this.key = key;
		}
	}

	static class Holder extends RecyclerView.ViewHolder {
		MyRelativeLayout layout;
		int vid = -1;

		Holder(MyRelativeLayout layout) {
			super(layout);
			this.layout = layout;
		}
	}

	RecyclerView _list;
	protected TreeNode _rows = new TreeNode();
	protected List<Item> _items = new ArrayList<>();
	List<String> _cells = new ArrayList<>();

	final RecyclerView.Adapter<Holder> _adapter = new RecyclerView.Adapter<Holder>() {
		@Override
		public int getItemViewType(int position) {
			String cell = _items.get(position).cell;
			if (!_cells.contains(cell)) {
				_cells.add(cell);
			}
			return _cells.indexOf(cell);
		}

		@Override
		public Holder onCreateViewHolder(ViewGroup parent, int type) {
			TreeNode cellInfo = _widget.node(_cells.get(type));
			MyRelativeLayout layout = new MyRelativeLayout(parent.getContext());
			layout._trans = _trans;
			float tw = Math.max(1, cellInfo.getInt("width"));
			float th = Math.max(1, cellInfo.getInt("height"));
			// The cell keeps its template's aspect ratio at the list's width (across: its height).
			layout._iw = horizontal() ? (int) (ih * tw / th) : (int) iw;
			layout._ih = horizontal() ? (int) ih : (int) (iw * th / tw);
			layout._vw = cellInfo.getInt("width");
			layout._vh = cellInfo.getInt("height");
			layout.setLayoutParams(new RecyclerView.LayoutParams(layout._iw, layout._ih));
			Holder holder = new Holder(layout);
			holder.vid = ViewHelper.create(_widget, cellInfo, layout, new Rect());
			return holder;
		}

		@Override
		public void onBindViewHolder(Holder holder, int position) {
			final Item item = _items.get(position);
			ViewHelper.setTrans(holder.vid, item.trans);
			ViewHelper.updateField(holder.vid, item.data);
			holder.layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemClick(item);
				}
			});
		}

		@Override
		public int getItemCount() {
			return _items.size();
		}
	};

	/** Runs r now on the UI thread, else posts it there (updateField may come from any thread). */
	static void onUi(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			new Handler(Looper.getMainLooper()).post(r);
		}
	}

	protected boolean horizontal() {
		return false;
	}

	@Override
	public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate) {
		super.create(vidx, parent, node, rect, rate);
		_node = node;
		_prect = new Rect(rect);
		_trans = "datalist." + _node.get("txncode");
		_rows = UtilsApp.gsTrans().node(_trans);
		initSize();
		_gv = _list = new RecyclerView(parent.getContext());
		_list.setLayoutManager(new LinearLayoutManager(parent.getContext(),
				horizontal() ? LinearLayoutManager.HORIZONTAL : LinearLayoutManager.VERTICAL, false));
		_list.setAdapter(_adapter);
		styleLayout(_list);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.leftMargin = (int) il;
		lp.topMargin = (int) it;
		lp.width = (int) iw;
		lp.height = (int) ih;
		parent.addView(_list, lp);
		build();
		return 0;
	}

	/** The template key of a row: "tbcell" plus the row's "tbcell_field" value. */
	protected String cellOf(String key, TreeNode row) {
		String cell = _node.get(key);
		if (!_node.get(key + "_field").isEmpty()) {
			cell += row.get(_node.get(key + "_field"));
		}
		return cell;
	}

	/** Turns _rows into the shown lines. */
	protected void build() {
		_items.clear();
		String base = _node.get("source").isEmpty() ? _trans : _node.get("source");
		for (String key : _rows.enumerator(-1)) {
			TreeNode row = _rows.node(key);
			String cell = cellOf("tbcell", row);
			// Without a template no row is shown.
			if (!cell.isEmpty()) {
				_items.add(new Item(cell, row, base + "." + key, key));
			}
		}
		_adapter.notifyDataSetChanged();
	}

	protected void onItemClick(Item item) {
		if (_node.has("action")) {
			CmdHelper.viewAction(_vidx, _widget, _node, null, item.trans);
		}
	}

	@Override
	public boolean updateField(TreeNode data) {
		if (data == null) {
			return true;
		}
		if (_node.has("source")) {
			setData(data.node(_node.get("source")));
		} else if (data.has("rows")) {
			setData(data.node("rows"));
		}
		return true;
	}

	public void setData(TreeNode rows) {
		final TreeNode copy = new TreeNode();
		copy.copy(rows);
		// The rows and the adapter are only touched on the UI thread, where they are read.
		onUi(new Runnable() {
			@Override
			public void run() {
				_rows.clear();
				_rows.copy(copy);
				build();
			}
		});
	}
}
