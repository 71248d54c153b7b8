package com.zennerex.check.ui.view.swipemenulistview;

/**
 *
 * Interface definition for a callback to be invoked to create the menu for each list item.
 *
 */
public interface SwipeMenuCreator {

	/**
	 * Called to create the menu for each item.
	 *
	 */
	void create(SwipeMenu menu);
}
