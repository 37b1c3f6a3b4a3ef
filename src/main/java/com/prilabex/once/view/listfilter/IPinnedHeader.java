package com.prilabex.once.view.listfilter;

import android.view.View;

/**
 * 定义接口IPinnedHeader，作用是处理ListView的滚动以及Item项被点击后header的变化情况
 *
 */
public interface IPinnedHeader {

    /**
     * Pinned header state: don't show the header.
     */
    public static final int PINNED_HEADER_GONE = 0;
    /**
     * Pinned header state: show the header at the top of the list.
     */
    public static final int PINNED_HEADER_VISIBLE = 1;
    /**
     * Pinned header state: show the header. If the header extends beyond
     * the bottom of the first shown element, push it up and clip.
     */
    public static final int PINNED_HEADER_PUSHED_UP = 2;



    /**
     * Computes the desired state of the pinned header for the given
     * position of the first visible list item. Allowed return values are
     * {@link #PINNED_HEADER_GONE}, {@link #PINNED_HEADER_VISIBLE} or
     * {@link #PINNED_HEADER_PUSHED_UP}.
     */
    int getPinnedHeaderState(int position);

    /**
     * Configures the pinned header view to match the first visible list item.
     * getCurrentSectionPosition()方法返回当前分组的position,以便在配置头部view时，使用
     * mListItems.get(mCurrentSectionPosition).getNickName()得到当前分组标题
     */
    void configurePinnedHeader(View header, int position);

}
