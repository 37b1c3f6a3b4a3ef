/*
 * Draws one label per list section in a vertical bar and turns touches on it into jumps in the
 * list. setData takes each section's label from the nick name of the list item at that section's
 * position, keeps the positions alongside, and stores the list as the IIndexBarFilter to notify.
 * The bar's height is split evenly among the sections. A touch y maps to one section; that section
 * is highlighted and passed on with its position, and lifting the finger clears the highlight.
 */
package com.prilabex.once.view.listfilter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.prilabex.once.common.UserInfo;

import java.util.ArrayList;

/**
 * 列表右侧的A-Z索引条，只列出列表中存在的分组字母
 */
public class IndexBarView extends View {

    // 各分组字母及其在列表中的位置
    private ArrayList<String> mSections = new ArrayList<String>();
    /**
     * Parallel to mSections: entry i is the list position for label i.
     */
    private ArrayList<Integer> mSectionPos = new ArrayList<Integer>();

    private IIndexBarFilter mIndexBarFilter;

    private Paint mIndexPaint;
    /**
     * Index of the highlighted label; -1 means none.
     */
    private int mSelectedIndex = -1;

    public IndexBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mIndexPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mIndexPaint.setTextAlign(Paint.Align.CENTER);
        mIndexPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
    }

    /**
     * Replaces both lists instead of clearing them. A null list leaves the bar empty, and a
     * position outside listItems throws from ArrayList.get.
     */
    public void setData(PinnedHeaderListView listView, ArrayList<UserInfo> listItems,
                        ArrayList<Integer> listSectionPos) {
        mIndexBarFilter = listView;
        mSections = new ArrayList<String>();
        mSectionPos = new ArrayList<Integer>();
        if (listItems != null && listSectionPos != null) {
            for (Integer pos : listSectionPos) {
                mSections.add(listItems.get(pos).getNickName());
                mSectionPos.add(pos);
            }
        }
        invalidate();
    }

    private float getSectionHeight() {
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        // An empty bar gets height 0, which filterListItem treats as nothing to hit.
        return mSections.size() == 0 ? 0 : (float) h / mSections.size();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float sectionHeight = getSectionHeight();
        float x = getWidth() / 2f;
        for (int i = 0; i < mSections.size(); i++) {
            mIndexPaint.setColor(i == mSelectedIndex ? Color.parseColor("#FFE5506A") : Color.parseColor("#FF666666"));
            // Each label is centred in its slot: with 10 px slots, label 3 is centred at 35 px.
            // Subtracting half of descent plus ascent moves the baseline so the glyphs, not the
            // baseline, sit on that centre.
            float y = getPaddingTop() + sectionHeight * i + sectionHeight / 2 - (mIndexPaint.descent() + mIndexPaint.ascent()) / 2;
            canvas.drawText(mSections.get(i), x, y, mIndexPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Down and move both select, so dragging along the bar keeps jumping the list.
                filterListItem(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mSelectedIndex = -1;
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * 根据触摸位置找到分组字母，通知列表跳转
     */
    private void filterListItem(float y) {
        float sectionHeight = getSectionHeight();
        if (sectionHeight <= 0) {
            return;
        }
        // With 26 labels in 260 px, slots are 10 px, so y = 35 selects label 3. Touches above or
        // below the bar clamp to the first or last label.
        int index = (int) ((y - getPaddingTop()) / sectionHeight);
        if (index < 0) {
            index = 0;
        } else if (index >= mSections.size()) {
            index = mSections.size() - 1;
        }
        mSelectedIndex = index;
        invalidate();
        if (mIndexBarFilter != null) {
            // The raw y is passed as the first argument; the list receives it as scale.
            mIndexBarFilter.filterList(y, mSectionPos.get(index), mSections.get(index));
        }
    }
}
