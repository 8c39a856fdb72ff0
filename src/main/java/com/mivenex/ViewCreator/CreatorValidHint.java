package com.mivenex.ViewCreator;

/**
 * The verification-code input as a list row: with no box configured it fills the row and takes the
 * row's height.
 */
public class CreatorValidHint extends CreatorAbsValidHint {

	@Override
	public void initSize() {
		super.initSize();
		CreatorListItem.fitRow(this);
	}
}
