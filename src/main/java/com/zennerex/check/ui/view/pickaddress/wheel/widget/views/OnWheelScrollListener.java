package com.zennerex.check.ui.view.pickaddress.wheel.widget.views;

/**
 * Wheel scrolled listener interface.
 * <p>There are two ways of the wheel scrolling:
 * <li>Scrolling by touch (drag or fling)
 * <li>Scrolling by using scrolling functions
 * <p>The listener supports both two ways and its methods are invoked synchronously.
 */
public interface OnWheelScrollListener {
	/**
	 * Callback method to be invoked when scrolling started.
	 * @param wheel the wheel view whose state has changed.
	 */
	void onScrollingStarted(WheelView wheel);
	
	/**
	 * Callback method to be invoked when scrolling ended.
	 * @param wheel the wheel view whose state has changed.
	 */
	void onScrollingFinished(WheelView wheel);
}
