/*
 * A ViewPager whose touch paging can be switched off, and which gives up touches that start inside
 * a given rectangle while page index 1 is shown. onTouchEvent and onInterceptTouchEvent apply the
 * same rule: an ACTION_DOWN inside carRect on that page returns false, so the child keeps the
 * gesture. Every other event goes to ViewPager, and its result is forced to false while noScroll
 * is set.
 */
package com.prilabex.once.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class OnceViewPager extends ViewPager {

    private boolean noScroll = false;
    private Rect carRect;

    public OnceViewPager(Context context) {
        this(context, null);
    }

    public OnceViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNoScroll(boolean noScroll) {
        if (this.noScroll != noScroll) {
            this.noScroll = noScroll;
        }
    }

    public void setCarRect(Rect rect){
        carRect = rect;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getCurrentItem() == 1 && carRect != null && carRect.contains((int) ev.getX(), (int) ev.getY())) {
                    return false;
                }
            // An ACTION_DOWN outside carRect falls through to here on purpose, so ViewPager still
            // sees the start of the gesture.
            default:
                boolean res = false;
                // Exceptions thrown by ViewPager are swallowed, and the event then counts as not
                // handled.
                try {
                    res = super.onTouchEvent(ev);
                } catch (Exception e) {
                }
                return !noScroll && res;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getCurrentItem() == 1 && carRect != null && carRect.contains((int) ev.getX(), (int) ev.getY())) {
                    return false;
                }
            default:
                boolean res = false;
                try {
                    res = super.onInterceptTouchEvent(ev);
                } catch (Exception e) {
                }
                return !noScroll && res;
        }
    }

    @Override
    public int getCurrentItem() {
        return super.getCurrentItem();
    }

}
