/*
 * Lays out a fresh set of rows around currentItem on every pass. onLayout recycles the existing
 * children, then asks the adapter for rows -half..half, using empty filler rows past either end
 * and shifting them by scrollingOffset during a drag. The row height is measured once from the
 * first item and cached in itemHeight until the adapter or its data changes. onTouchEvent receives
 * every touch: a drag accumulates offset and steps currentItem each time the offset passes half a
 * row, release snaps back, and a tap selects the row under the finger. setCurrentItem is the only
 * place listeners are notified.
 */
package com.prilabex.once.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.prilabex.once.view.wheel.OnWheelChangedListener;
import com.prilabex.once.view.wheel.WheelViewAdapter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 滚轮选择控件<br>
 * Shows visibleItems rows of a WheelViewAdapter around the current item, which sits in the middle
 * between two lines. Dragging up or down moves the current item row by row; a tap on a row makes it
 * current. A change of the current item calls OnWheelChangedListener.
 */
public class WheelView extends ViewGroup {

    private WheelViewAdapter viewAdapter;
    private int currentItem = 0;
    /**
     * Sets the wrap-content height as this many rows.
     */
    private int visibleItems = 5;
    /**
     * Zero means not yet measured; getItemHeight fills it in lazily.
     */
    private int itemHeight = 0;
    /**
     * Pixels the rows are shifted from centre during a drag, held within half a row.
     */
    private int scrollingOffset = 0;//拖动中的偏移
    private boolean scrolling = false;
    private float startY, lastY;
    private final int touchSlop;
    private final Paint linePaint = new Paint();
    private final LinkedList<View> recycled = new LinkedList<>();

    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // A data change may change the first item's height, so the cache is cleared. A current
            // index past the new end is pulled back, which also notifies listeners.
            itemHeight = 0;
            int count = viewAdapter.getItemsCount();
            if (count > 0 && currentItem >= count) {
                setCurrentItem(count - 1);
            }
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        linePaint.setColor(0xFF999999);
        linePaint.setStrokeWidth(2);
        setWillNotDraw(false);
    }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        if (this.viewAdapter != null) {
            this.viewAdapter.unregisterDataSetObserver(dataObserver);
        }
        this.viewAdapter = viewAdapter;
        if (viewAdapter != null) {
            viewAdapter.registerDataSetObserver(dataObserver);
        }
        removeAllViewsInLayout();
        recycled.clear();
        itemHeight = 0;
        requestLayout();
        invalidate();
    }

    public WheelViewAdapter getViewAdapter() {
        return viewAdapter;
    }

    public int getVisibleItems() {
        return visibleItems;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * 设置当前项，超出范围时忽略
     */
    public void setCurrentItem(int index) {
        // Without an adapter the count is 0, so every index is ignored.
        int count = viewAdapter == null ? 0 : viewAdapter.getItemsCount();
        if (index < 0 || index >= count) {
            return;
        }
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            // Iterating over a copy lets a listener add listeners during notification without a
            // ConcurrentModificationException.
            for (OnWheelChangedListener listener : new ArrayList<>(changingListeners)) {
                listener.onChanged(this, old, currentItem);
            }
            requestLayout();
            invalidate();
        }
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    /** 行高：第一项（或空项）的高度 */
    private int getItemHeight() {
        if (itemHeight == 0 && viewAdapter != null) {
            // The height is measured with no constraints. The empty item stands in when there are
            // no items.
            View v = viewAdapter.getItemsCount() > 0 ? viewAdapter.getItem(0, null, this)
                    : viewAdapter.getEmptyItem(null, this);
            if (v != null) {
                if (v.getLayoutParams() == null) {
                    v.setLayoutParams(generateDefaultLayoutParams());
                }
                v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                itemHeight = v.getMeasuredHeight();
            }
        }
        if (itemHeight <= 0) {
            // When nothing can be measured, rows fall back to 40dp without caching, so a later
            // call tries again.
            return (int) (40 * getResources().getDisplayMetrics().density);
        }
        return itemHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Unless the height is exact, it is rows times row height; for example, 40 px rows and 5
        // visible items give 200 px.
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec) : getItemHeight() * visibleItems;
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? (int) (80 * getResources().getDisplayMetrics().density) : MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            recycled.add(getChildAt(i));
        }
        removeAllViewsInLayout();
        if (viewAdapter == null) {
            return;
        }
        int h = getItemHeight();
        int width = r - l;
        int count = viewAdapter.getItemsCount();
        // Top of the current row: the row is centred vertically, then shifted by the drag. For
        // example, height 200 and row height 40 give 80.
        int centerTop = (b - t - h) / 2 + scrollingOffset;
        // Rows needed on each side, plus one so a row dragged in by up to half a row is already
        // there. For example, 200 / 40 / 2 + 1 = 3, giving seven rows from -3 to 3, the outer ones
        // partly off screen.
        int half = (b - t) / h / 2 + 1;
        for (int row = -half; row <= half; row++) {
            int index = currentItem + row;
            // Indices outside 0..count-1 get the adapter's empty item, so the ends of the list
            // show filler rather than a gap.
            View child = index >= 0 && index < count ? viewAdapter.getItem(index, recycled.poll(), this)
                    : viewAdapter.getEmptyItem(recycled.poll(), this);
            if (child == null) {
                continue;
            }
            LayoutParams params = child.getLayoutParams();
            if (params == null) {
                params = generateDefaultLayoutParams();
            }
            addViewInLayout(child, -1, params, true);
            // Every row is forced to the full width and exactly one row height, whatever its own
            // size.
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            int top = centerTop + row * h;
            child.layout(0, top, width, top + h);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // 当前项上下两条线
        int h = getItemHeight();
        // Uses the same centre as onLayout but without the drag offset, so the lines stay fixed
        // while the rows move.
        int top = (getHeight() - h) / 2;
        canvas.drawLine(0, top, getWidth(), top, linePaint);
        canvas.drawLine(0, top + h, getWidth(), top + h, linePaint);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Every touch is intercepted, so children never get touches and taps on rows are handled
        // in onTouchEvent.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || viewAdapter == null) {
            return true;
        }
        int h = getItemHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops parents from taking over the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                startY = lastY = event.getY();
                scrolling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Movement within touch slop still counts as a tap.
                if (!scrolling && Math.abs(event.getY() - startY) > touchSlop) {
                    scrolling = true;
                }
                if (scrolling) {
                    scrollingOffset += (int) (event.getY() - lastY);
                    lastY = event.getY();
                    int count = viewAdapter.getItemsCount();
                    // 向下拖显示前面的项，向上拖显示后面的项
                    while (scrollingOffset > h / 2 && currentItem > 0) {
                        scrollingOffset -= h;
                        setCurrentItem(currentItem - 1);
                    }
                    while (scrollingOffset < -h / 2 && currentItem < count - 1) {
                        scrollingOffset += h;
                        setCurrentItem(currentItem + 1);
                    }
                    // The clamp stops the first or last item from being dragged more than half a
                    // row past centre.
                    scrollingOffset = Math.max(-h / 2, Math.min(h / 2, scrollingOffset));
                    requestLayout();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (scrolling) {
                    // On release the offset snaps to zero without animation, centring the current
                    // item.
                    scrollingOffset = 0;
                    scrolling = false;
                    requestLayout();
                } else {
                    // Finds the row relative to the centre row. For example, with height 200 and h
                    // 40, y 150 gives floor(1.75) = 1 and y 10 gives floor(-1.75) = -2. An index
                    // outside the list is ignored by setCurrentItem.
                    int row = (int) Math.floor((event.getY() - (getHeight() - h) / 2f) / h);
                    int index = currentItem + row;
                    setCurrentItem(index);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                scrollingOffset = 0;
                scrolling = false;
                requestLayout();
                break;
        }
        return true;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }
}
