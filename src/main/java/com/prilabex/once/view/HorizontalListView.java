/*
 * Every layout pass rebuilds the children from scrollX. It measures every adapter item to get the
 * total width and maxX, and attaches only the contiguous run that overlaps the view. The gesture
 * detector feeds scrollTo, which only clamps and requests layout; flings run through the Scroller
 * and computeScroll. Views taken off the layout wait in recycled and go back to adapter.getView as
 * convertView. firstPosition maps a child index to an adapter position when a tap is handled.
 */
package com.prilabex.once.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;

/**
 * 横向滚动的列表<br>
 * Items come from a ListAdapter and are laid out left to right at the view's height; only the
 * items on screen are attached. Dragging or flinging scrolls it, a tap on an item calls the
 * OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    private int scrollX;//当前滚动位置
    /**
     * The limit stays unbounded until the first layout measures the content, and is reset to that
     * when a new adapter is set.
     */
    private int maxX = Integer.MAX_VALUE;
    private int firstPosition;//第一个显示项的位置
    private final LinkedList<View> recycled = new LinkedList<>();
    private final Scroller scroller;
    private final GestureDetector gestureDetector;
    private final int touchSlop;
    private float downX;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            // onInvalidated also returns the list to its start; onChanged keeps the position.
            scrollX = 0;
            requestLayout();
            invalidate();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is the previous x minus the current x, so dragging the finger left
                // raises scrollX and brings later items into view.
                scrollTo(scrollX + (int) distanceX);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The velocity is negated because a leftward swipe has negative velocity but must
                // raise scrollX. The fling is bounded to 0..maxX.
                scroller.fling(scrollX, 0, (int) -velocityX, 0, 0, maxX, 0, 0);
                invalidate();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                        // The attached children are contiguous from firstPosition, so child i is
                        // adapter position firstPosition + i.
                        int position = firstPosition + i;
                        playSoundEffect(android.view.SoundEffectConstants.CLICK);
                        performItemClick(child, position, adapter.getItemId(position));
                        return true;
                    }
                }
                return false;
            }
        });
        // 连续点击各算一次点击
        gestureDetector.setOnDoubleTapListener(null);
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        scrollX = 0;
        maxX = Integer.MAX_VALUE;
        // The old children came from the previous adapter, so attached views and recycled views
        // are both dropped rather than reused.
        removeAllViewsInLayout();
        recycled.clear();
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    private void scrollTo(int x) {
        scrollX = Math.max(0, Math.min(x, maxX));
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Every child is moved to recycled before the pass and taken back through poll, so layout
        // always starts with no children attached.
        for (int i = 0; i < getChildCount(); i++) {
            recycled.add(getChildAt(i));
        }
        removeAllViewsInLayout();
        if (adapter == null) {
            return;
        }
        int width = right - left;
        // Each child is measured at exactly the inner height, padding excluded.
        int height = bottom - top - getPaddingTop() - getPaddingBottom();
        int heightSpec = MeasureSpec.makeMeasureSpec(Math.max(height, 0), MeasureSpec.EXACTLY);
        // x is the left edge of the current item in view coordinates.
        int x = getPaddingLeft() - scrollX;
        firstPosition = -1;
        // Every item is measured, not only the visible ones, because the total width is needed for
        // maxX.
        for (int position = 0; position < adapter.getCount(); position++) {
            View child = adapter.getView(position, recycled.poll(), this);
            LayoutParams params = child.getLayoutParams();
            if (params == null) {
                params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            }
            // An explicit positive width is used as given; WRAP_CONTENT or MATCH_PARENT measures
            // the item at its natural width.
            int widthSpec = params.width > 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(widthSpec, heightSpec);
            int w = child.getMeasuredWidth();
            // An item is attached only if it overlaps 0..width and continues the run of attached
            // items. For example, with width 300, scrollX 150, no padding and items 100 wide, item
            // 0 spans -150..-50 and is skipped, and items 1 to 4 are attached with firstPosition
            // 1.
            if (x + w > 0 && x < width && (firstPosition < 0 || firstPosition + getChildCount() == position)) {
                if (firstPosition < 0) {
                    firstPosition = position;
                }
                addViewInLayout(child, -1, params, true);
                child.layout(x, getPaddingTop(), x + w, getPaddingTop() + child.getMeasuredHeight());
            } else {
                recycled.add(child);
            }
            x += w;
        }
        // When nothing was visible, firstPosition is -1 here and becomes 0.
        firstPosition = Math.max(firstPosition, 0);
        // Adding scrollX back to x gives the content width plus left padding. Continuing the
        // example with 10 items, x is 850, which gives 850 + 150 - 300 = maxX 700.
        maxX = Math.max(0, x + scrollX + getPaddingRight() - width);
        // If the content shrank, scrollX is clamped here, but the children were already placed
        // with the old value, so layout runs again after this pass.
        if (scrollX > maxX) {
            scrollX = maxX;
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    }

    @Override
    public void computeScroll() {
        // Each frame moves the scroll to the Scroller's current x and asks for another frame until
        // the fling ends.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX());
            postInvalidate();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // downX is recorded before children see the event, so onInterceptTouchEvent can
            // measure horizontal travel.
            downX = ev.getX();
        }
        super.dispatchTouchEvent(ev);
        // The detector sees every event, including ones a child consumed, and returning true keeps
        // the rest of the gesture coming here.
        gestureDetector.onTouchEvent(ev);
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // 横向拖动时由列表处理，子项不再收到这次触摸
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > touchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }
}
