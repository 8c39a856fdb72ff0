package com.mivenex.ViewCreator;

/**
 * The group panel of own items as a list row: with no box configured it fills the row and takes
 * the row's height.
 */
public class CreatorComplex extends CreatorAbsGroupView {

	@Override
	public void initSize() {
		super.initSize();
		CreatorListItem.fitRow(this);
	}
}
