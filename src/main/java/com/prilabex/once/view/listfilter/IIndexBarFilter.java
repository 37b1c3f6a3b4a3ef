/*
 * Callback that receives an index bar's scale, top offset and word so a list can be filtered.
 */
package com.prilabex.once.view.listfilter;

/**
 * 描述：自定义索引条的事件监听器
 */
public interface IIndexBarFilter
{
    void filterList(float scale, int top, String word);
}
