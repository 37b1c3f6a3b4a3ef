package com.prilabex.once.view.wheel;

import com.prilabex.once.view.WheelView;

/**
 * Wheel item click listener.
 * 回调方法被调用，一个wheel的元素被点击
 */
public interface OnWheelClickedListener 
  {
     void onItemClicked(WheelView wheel, int itemIndex);
  }
