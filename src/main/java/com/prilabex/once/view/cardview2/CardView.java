/*
 * Stacks up to three cards from a CardAdapter, starting at topIndex, and handles dragging, tapping
 * and throwing the top card. Lower cards are narrowed and shifted down by itemSpace per level, so
 * their edges show beneath the top one. A throw removes only the top view, moves topIndex on and
 * appends the next adapter item at the bottom, without rebuilding. A data change, or a new
 * adapter, rebuilds the stack from topIndex. Throwing right reports onLike and throwing left
 * reports onDislike, each with the adapter position of the thrown card.
 */
package com.prilabex.once.view.cardview2;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * 卡片堆：按 CardAdapter 的顺序叠放卡片，第 0 张在最上面。
 * 把最上面的卡片向右拖出 = 喜欢(onLike)，向左拖出 = 不喜欢(onDislike)，轻点 = onCardClick。
 */
public class CardView extends ViewGroup {

    /** 同时叠放的卡片数 */
    private static final int MAX_VISIBLE = 3;

    public interface OnCardClickListener {
        void onCardClick(View view, int index);
    }

    public interface OnCardFlingListener {
        void onLike(View view, int index);

        void onDislike(View view, int index);
    }

    private CardAdapter adapter;
    private OnCardClickListener cardClickListener;
    private OnCardFlingListener flingListener;
    /**
     * Step in pixels between one card level and the next.
     */
    private int itemSpace;
    // 最上面卡片在适配器中的位置
    private int topIndex;

    private final int touchSlop;
    /**
     * The card held by the current gesture; null outside a gesture, which makes MOVE and UP return
     * false.
     */
    private View touchView;
    private float downX;
    private float downY;
    private boolean dragging;

    /**
     * Any data change rebuilds from the current topIndex, so cards already thrown away stay gone.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillCards();
        }

        @Override
        public void onInvalidated() {
            fillCards();
        }
    };

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnCardClickListener(OnCardClickListener listener) {
        this.cardClickListener = listener;
    }

    public void setFlingListener(OnCardFlingListener listener) {
        this.flingListener = listener;
    }

    /** 相邻两张卡片错开的距离(px) */
    public void setItemSpace(int itemSpace) {
        this.itemSpace = itemSpace;
        // The sizes and offsets depend on itemSpace, so the stack is measured and laid out again.
        requestLayout();
    }

    public void setAdapter(CardAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        // A new adapter always starts again from its first item.
        topIndex = 0;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        fillCards();
    }

    /** 从 topIndex 起重新叠放卡片：先加最下面的，最上面的卡片是最后一个子 View */
    private void fillCards() {
        removeAllViews();
        if (adapter == null) {
            return;
        }
        // With topIndex 2 and 4 items, end is 4, so item 3 is added first (bottom) and item 2 last
        // (top child).
        int end = Math.min(topIndex + MAX_VISIBLE, adapter.getCount());
        for (int i = end - 1; i >= topIndex; i--) {
            addView(adapter.getView(i, null, this));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            int depth = count - 1 - i;
            // Width shrinks by one itemSpace on each side per level. With a 600 px width, no
            // padding, itemSpace 10 and three cards, the bottom card (depth 2) gets 560 px and the
            // top card gets 600.
            int w = Math.max(0, width - getPaddingLeft() - getPaddingRight() - 2 * depth * itemSpace);
            // Height is the same for every card: it is always reduced by two steps, even when
            // fewer than MAX_VISIBLE cards are shown. This leaves room for the deepest card's
            // downward shift.
            int h = Math.max(0, height - getPaddingTop() - getPaddingBottom() - (MAX_VISIBLE - 1) * itemSpace);
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // 下面的卡片向下错开、两边收窄
            int depth = count - 1 - i;
            // Continuing the example: the bottom card sits at left 20 and top 20, which centres
            // its 560 px and pushes it 20 px below the top card.
            int left = getPaddingLeft() + depth * itemSpace;
            int top = getPaddingTop() + depth * itemSpace;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // 卡片上的触摸都由卡片堆自己处理
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getChildCount() == 0) {
                    return false;
                }
                // The last child is the top card, because fillCards and flingOut both keep it
                // there.
                touchView = getChildAt(getChildCount() - 1);
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (touchView == null) {
                    return false;
                }
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    touchView.setTranslationX(dx);
                    touchView.setTranslationY(dy);
                    // Tilt is 15 degrees times the drag as a share of the width; a zero width
                    // gives no tilt.
                    touchView.setRotation(getWidth() > 0 ? 15f * dx / getWidth() : 0);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (touchView == null) {
                    return false;
                }
                // Only the horizontal distance decides between click, like, dislike and snapping
                // back.
                release(ev.getX() - downX);
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (touchView != null) {
                    resetCard(touchView);
                }
                touchView = null;
                return true;
            default:
                return true;
        }
    }

    /**
     * Same decision as a tap, a throw past max(width / 4, slop) or a snap back. Here the direction
     * chooses the callback: on 400 px, dx 120 is a like, dx -120 a dislike and dx 60 a snap back.
     * A tap reports topIndex, the adapter position of the top card.
     */
    private void release(float dx) {
        View view = touchView;
        touchView = null;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        int flingDistance = Math.max(getWidth() / 4, touchSlop);
        if (!dragging) {
            if (cardClickListener != null) {
                cardClickListener.onCardClick(view, topIndex);
            }
        } else if (dx > flingDistance) {
            // flingOut runs before the listener, so the listener sees topIndex already advanced
            // and gets the old position as index.
            int index = flingOut(view);
            if (flingListener != null) {
                flingListener.onLike(view, index);
            }
        } else if (dx < -flingDistance) {
            int index = flingOut(view);
            if (flingListener != null) {
                flingListener.onDislike(view, index);
            }
        } else {
            resetCard(view);
        }
        dragging = false;
    }

    /** 移走最上面的卡片，下一张补到最下面；返回被移走卡片的位置 */
    private int flingOut(View view) {
        int index = topIndex;
        removeView(view);
        topIndex++;
        // After the removal, topIndex plus the remaining cards is the first item not on screen.
        // Example: topIndex 0 with 3 cards and 5 items; after a throw, topIndex is 1, 2 cards
        // remain, and item 3 is added at child index 0, the bottom.
        int next = topIndex + getChildCount();
        if (adapter != null && getChildCount() < MAX_VISIBLE && next < adapter.getCount()) {
            addView(adapter.getView(next, null, this), 0);
        }
        return index;
    }

    /**
     * Clears the offsets and tilt set during the drag.
     */
    private void resetCard(View view) {
        view.setTranslationX(0);
        view.setTranslationY(0);
        view.setRotation(0);
    }
}
