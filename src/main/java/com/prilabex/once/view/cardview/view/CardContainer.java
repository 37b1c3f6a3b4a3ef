/*
 * Shows the last few adapter items as a stack of cards and lets the top card be dragged, tapped or
 * thrown off to either side. setAdapter registers an observer, so every data change rebuilds the
 * stack through fillCards. Touches never reach the cards: onInterceptTouchEvent takes them all,
 * and onTouchEvent moves the top card. On release the drag distance decides whether the touch was
 * a click, a throw or a return to rest. The listener is expected to drop the thrown item from the
 * adapter; its notification then refills the stack.
 */
package com.prilabex.once.view.cardview.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * 卡片堆：显示适配器的卡片，适配器最后一项在最上面。
 * 拖动最上面的卡片时 onScroll 报告进度(左负右正)；拖出右边 = onRightCardExit，左边 = onLeftCardExit，
 * 之后由 removeFirstObjectInAdapter 从适配器移走这张卡片；轻点 = OnItemClickListener。
 */
public class CardContainer extends ViewGroup {

    /** 同时叠放的卡片数 */
    private static final int MAX_VISIBLE = 3;

    /**
     * Callbacks for a thrown card. On a throw they come in this order: onAdapterAboutToEmpty (only
     * when the last item goes), removeFirstObjectInAdapter, then one of the exit methods; onScroll
     * comes on every drag move.
     */
    public interface onFlingListener {
        void removeFirstObjectInAdapter();

        void onLeftCardExit(Object dataObject);

        void onRightCardExit(Object dataObject);

        void onAdapterAboutToEmpty(int itemsInAdapter);

        void onScroll(float scrollProgressPercent);
    }

    public interface OnItemClickListener {
        void onItemClicked(int itemPosition, Object dataObject);
    }

    private ListAdapter mAdapter;
    private onFlingListener mFlingListener;
    private OnItemClickListener mOnItemClickListener;

    /**
     * System touch slop in pixels. A press must move further than this before it counts as a drag,
     * and it is also the smallest throw distance.
     */
    private final int mTouchSlop;
    /**
     * The card grabbed on ACTION_DOWN; null when no gesture is under way, which makes later MOVE
     * and UP events return false.
     */
    private View mTouchView;
    private float mDownX;
    private float mDownY;
    /**
     * Stays false for a tap; release reads it to tell a click from a drag.
     */
    private boolean mDragging;

    /**
     * Both a change and an invalidation rebuild the whole stack from the adapter.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillCards();
        }

        @Override
        public void onInvalidated() {
            fillCards();
        }
    };

    public CardContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Moves the observer from the old adapter to the new one before rebuilding, so the old adapter
     * no longer refreshes this view. A null adapter leaves the stack empty.
     */
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
        }
        fillCards();
    }

    public void setFlingListener(onFlingListener listener) {
        mFlingListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /** 最上面的卡片，没有卡片时为 null */
    public View getTopView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    /**
     * Adds the last MAX_VISIBLE items in adapter order, so the last item is added last and drawn
     * on top. With 5 items the loop adds 2, 3, 4 and item 4 becomes the top view. Views are always
     * created fresh, with no recycled view passed in.
     */
    private void fillCards() {
        removeAllViews();
        if (mAdapter == null) {
            return;
        }
        int count = mAdapter.getCount();
        for (int i = Math.max(0, count - MAX_VISIBLE); i < count; i++) {
            addView(mAdapter.getView(i, null, this));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        // All cards get the same exact size, the container less its padding, clamped at zero when
        // the padding is larger than the size.
        int w = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int h = Math.max(0, height - getPaddingTop() - getPaddingBottom());
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(getPaddingLeft(), getPaddingTop(),
                    getPaddingLeft() + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
        }
    }

    /**
     * Returning true for every event sends the whole gesture to onTouchEvent, so the cards
     * themselves never receive touches.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only the top card can be dragged; with no cards the gesture is refused.
                mTouchView = getTopView();
                if (mTouchView == null) {
                    return false;
                }
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                // Keeps scrolling parents from taking the gesture while a card is held; release
                // turns this off again.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mTouchView == null) {
                    return false;
                }
                float dx = ev.getX() - mDownX;
                float dy = ev.getY() - mDownY;
                // Once the finger has moved further than the slop, the gesture stays a drag until
                // release.
                if (!mDragging && Math.hypot(dx, dy) > mTouchSlop) {
                    mDragging = true;
                }
                if (mDragging) {
                    mTouchView.setTranslationX(dx);
                    mTouchView.setTranslationY(dy);
                    // Tilt grows with the horizontal offset: on a 400 px wide container a 200 px
                    // drag gives 15 * 200 / 400 = 7.5 degrees. A zero width gives no tilt, which
                    // avoids dividing by zero.
                    mTouchView.setRotation(getWidth() > 0 ? 15f * dx / getWidth() : 0);
                    if (mFlingListener != null && getWidth() > 0) {
                        // Progress is twice the drag as a share of the width, clamped to -1..1: on
                        // 400 px, dx 100 gives 0.5 and dx 300 gives 1.
                        mFlingListener.onScroll(Math.max(-1f, Math.min(1f, 2f * dx / getWidth())));
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mTouchView == null) {
                    return false;
                }
                // Only the horizontal distance decides the outcome; vertical movement only moves
                // the card.
                release(ev.getX() - mDownX);
                return true;
            // A cancelled gesture puts the card back at rest and reports nothing.
            case MotionEvent.ACTION_CANCEL:
                if (mTouchView != null) {
                    resetCard(mTouchView);
                }
                mTouchView = null;
                return true;
            default:
                return true;
        }
    }

    /**
     * Settles the gesture. The top item is the adapter's last position. A tap goes to the click
     * listener. A drag past a quarter of the width (but never less than the slop) removes the
     * card's view and notifies the fling listener. A shorter drag returns the card to rest. For
     * example, on a 400 px container the throw distance is 100 px, so dx = -150 is a left exit and
     * dx = 80 snaps back.
     */
    private void release(float dx) {
        View view = mTouchView;
        // The gesture state is cleared first, so the listener callbacks below see no card being
        // held.
        mTouchView = null;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        int position = mAdapter.getCount() - 1;
        Object data = mAdapter.getItem(position);
        int flingDistance = Math.max(getWidth() / 4, mTouchSlop);
        if (!mDragging) {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClicked(position, data);
            }
        } else if (Math.abs(dx) > flingDistance) {
            removeView(view);
            if (mFlingListener != null) {
                // Only when the thrown item was the single remaining one (position 0) is the
                // listener warned, always with 0.
                if (position == 0) {
                    mFlingListener.onAdapterAboutToEmpty(0);
                }
                mFlingListener.removeFirstObjectInAdapter();
                if (dx > 0) {
                    mFlingListener.onRightCardExit(data);
                } else {
                    mFlingListener.onLeftCardExit(data);
                }
            }
        } else {
            resetCard(view);
        }
        mDragging = false;
    }

    /**
     * Undoes everything ACTION_MOVE applied to the card.
     */
    private void resetCard(View view) {
        view.setTranslationX(0);
        view.setTranslationY(0);
        view.setRotation(0);
    }
}
