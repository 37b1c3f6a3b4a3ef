package com.prilabex.once.view.wheel;

import com.prilabex.once.view.WheelView;

/**
 * Wheel scrolled listener interface.
 * 回调方法被调用 当wheel的一个view滚动的时候
 */
public interface OnWheelScrollListener 
{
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
