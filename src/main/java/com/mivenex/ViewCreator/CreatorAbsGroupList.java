package com.mivenex.ViewCreator;

import com.mivenex.Utils.TreeNode;

/**
 * Grouped data list: every row is a group shown with the "grpcell" template, followed by its own
 * rows (its "subrows" child, default "rows") shown with "tbcell".
 */
public class CreatorAbsGroupList extends CreatorAbsRecyclerList {

	/** Whether the rows of group key are shown. */
	protected boolean isOpen(String key) {
		return true;
	}

	@Override
	protected void build() {
		_items.clear();
		String base = _node.get("source").isEmpty() ? _trans : _node.get("source");
		String sub = _node.get("subrows").isEmpty() ? "rows" : _node.get("subrows");
		for (String gkey : _rows.enumerator(-1)) {
			TreeNode group = _rows.node(gkey);
			String gtrans = base + "." + gkey;
			if (!cellOf("grpcell", group).isEmpty()) {
				_items.add(new Item(cellOf("grpcell", group), group, gtrans, gkey));
			}
			if (!isOpen(gkey)) {
				continue;
			}
			TreeNode rows = group.node(sub);
			for (String key : rows.enumerator(-1)) {
				TreeNode row = rows.node(key);
				if (!cellOf("tbcell", row).isEmpty()) {
					_items.add(new Item(cellOf("tbcell", row), row, gtrans + "." + sub + "." + key, key));
				}
			}
		}
		_adapter.notifyDataSetChanged();
	}
}
