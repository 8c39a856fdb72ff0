package com.mivenex.ViewCreator;

import java.util.HashSet;
import java.util.Set;

/**
 * Grouped list whose groups fold: a tap on a group header shows or hides its rows (all folded at
 * first); a tap on a row runs the node's action.
 */
public class CreatorAbsTreeView extends CreatorAbsGroupList {

	final Set<String> _open = new HashSet<>();

	@Override
	protected boolean isOpen(String key) {
		return _open.contains(key);
	}

	@Override
	protected void onItemClick(Item item) {
		if (_rows.has(item.key) && item.data == _rows.node(item.key)) {
			if (!_open.remove(item.key)) {
				_open.add(item.key);
			}
			build();
		} else {
			super.onItemClick(item);
		}
	}
}
