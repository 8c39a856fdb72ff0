package com.mivenex.ViewCreator;

/**
 * The data row list laid out left to right; each cell keeps its template's aspect ratio at the
 * list's height.
 */
public class CreatorAbsDataHorizontal extends CreatorAbsRecyclerList {

	@Override
	protected boolean horizontal() {
		return true;
	}
}
