/*
 * Holds the cards' data models in a list and serves them to a card stack as an adapter. Subclasses
 * build each card's view in getCardView, which also receives the model at that position. Positions
 * are list indexes and double as item ids.
 */
package com.prilabex.once.view.cardview.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.prilabex.once.view.cardview.model.CardModel;

import java.util.ArrayList;
import java.util.List;

/**
 * CardContainer 的适配器：保存 CardModel 列表，最后一张显示在最上面。
 * add/remove/clear 只改数据，由调用方 notifyDataSetChanged。
 */
public abstract class CardStackAdapter extends BaseCardStackAdapter {

    private final Context mContext;
    private final List<CardModel> mData = new ArrayList<>();

    public CardStackAdapter(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void add(CardModel item) {
        mData.add(item);
    }

    /**
     * Returns the removed model. An index outside the list throws IndexOutOfBoundsException, as
     * ArrayList does.
     */
    public CardModel remove(int position) {
        return mData.remove(position);
    }

    public void clear() {
        mData.clear();
    }

    /**
     * Returns the live list itself, so changes made through it show up in getCount and getItem.
     */
    public List<CardModel> getData() {
        return mData;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public CardModel getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it changes when earlier items are removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Looks the model up first, so subclasses get both the index and its data.
        return getCardView(position, getItem(position), convertView, parent);
    }

    protected abstract View getCardView(int position, CardModel model, View convertView, ViewGroup parent);
}
