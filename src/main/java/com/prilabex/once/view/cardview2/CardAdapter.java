/*
 * Generic adapter that keeps card data in a list and leaves each card's view to a subclass. addAll
 * is the only way in for data, and it notifies observers, so a CardView bound to it refills its
 * stack right away. Item ids are the positions.
 */
package com.prilabex.once.view.cardview2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * CardView 的数据适配器：保存卡片数据，由子类生成每张卡片的视图
 */
public abstract class CardAdapter<T> extends BaseCardAdapter {

    private final List<T> data = new ArrayList<>();

    public CardAdapter(Context context) {
    }

    /**
     * Appends and then notifies. A null list throws NullPointerException from ArrayList.addAll
     * before any observer is told.
     */
    public void addAll(List<T> items) {
        data.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Unlike getItem, the subclass receives only the position and must look its data up
        // itself.
        return getCardView(position, convertView, parent);
    }

    protected abstract View getCardView(int position, View convertView, ViewGroup parent);
}
