package com.prilabex.once.view.wheel;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * 滚轮适配器.
 * contains the minimum information needed to display a View for a particular position in the data set. 
 */
public interface WheelViewAdapter 
{
	/**
	 * 获取项目个数.
	 * @return the count of wheel items
	 */
	int getItemsCount();

	/**
	 * 得到一个视图 对应到特定的位置 在数据集中. 随后这个视图将被返回. 如果视图为空, 他可以为保存在一个视图树中并且稍后返回这个方法
	 * @param index item 的下标
	 * @param convertView the old view to reuse if possible
	 * @param parent the parent that this view will eventually be attached to
	 * @return the wheel item View
	 */
	View getItem(int index, View convertView, ViewGroup parent);

	/**
	 * 得到一个视图，显示了 页面的空值(在项目列表的末尾). 一个view 只有当滚动到最后才显示空白
	 * @param convertView the old view to reuse if possible
	 * @param parent the parent that this view will eventually be attached to
	 * @return the empty item view
	 */
	View getEmptyItem(View convertView, ViewGroup parent);
	
	/**
	 * 为数据集注册一个观察者 当数据改变
	 * @param observer the observer to notify
	 */
	void registerDataSetObserver(DataSetObserver observer);
	
	/**
	 * 注销一个先前的观察者 数据集 
	 * @param observer the observer to unregister
	 */
	void unregisterDataSetObserver(DataSetObserver observer);
}
