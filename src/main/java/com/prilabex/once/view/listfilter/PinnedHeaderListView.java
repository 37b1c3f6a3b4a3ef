/*
 * ListView that also draws three views it does not add as children: a section header pinned at the
 * top, an index bar at the right edge and a preview box in the centre. It measures, lays out and
 * draws them itself in onMeasure, onLayout and dispatchDraw. The adapter, when it implements
 * IPinnedHeader, decides per position whether the header is hidden, shown or pushed up, and fills
 * it in. Touches that start on the index bar are sent to the bar, which calls filterList back;
 * that shows the preview with the section label and jumps the list.
 */
package com.prilabex.once.view.listfilter;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 分组标题悬停在顶部的列表，右侧带索引条，触摸索引条时中间显示预览字母
 */
public class PinnedHeaderListView extends ListView implements IIndexBarFilter {

    private IPinnedHeader mAdapter;

    // 悬停的分组标题
    private View mHeaderView;
    /**
     * Set by configureHeaderView; dispatchDraw draws the header only while this is true.
     */
    private boolean mHeaderVisibility = false;
    private int mHeaderViewWidth;
    private int mHeaderViewHeight;

    // 索引条
    private IndexBarView mIndexBarView;
    private boolean mIndexBarVisibility = true;
    /**
     * True from an ACTION_DOWN inside the index bar until that gesture's UP or CANCEL; it routes
     * the whole gesture to the bar.
     */
    private boolean mIndexing = false;

    // 预览窗口
    private View mPreviewView;
    /**
     * Turned on by filterList and off when the index gesture ends.
     */
    private boolean mPreviewVisibility = false;

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPinnedHeaderView(View headerView) {
        mHeaderView = headerView;
        if (mHeaderView != null) {
            setFadingEdgeLength(0);
        }
        requestLayout();
    }

    public void setIndexBarView(IndexBarView indexBarView) {
        mIndexBarView = indexBarView;
        requestLayout();
    }

    public void setPreviewView(View previewView) {
        mPreviewView = previewView;
        requestLayout();
    }

    public void setIndexBarVisibility(boolean isVisible) {
        mIndexBarVisibility = isVisible;
        invalidate();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // Any other adapter leaves the header unmanaged, and configureHeaderView then does
        // nothing.
        mAdapter = adapter instanceof IPinnedHeader ? (IPinnedHeader) adapter : null;
    }

    /**
     * 根据第一个可见项配置悬停标题的内容与位置
     */
    public void configureHeaderView(int position) {
        if (mHeaderView == null || mAdapter == null) {
            return;
        }
        // Runs only with both a header view and an IPinnedHeader adapter. The header is re-laid
        // out only when its top has moved, which avoids a layout pass on each call.
        int state = mAdapter.getPinnedHeaderState(position);
        switch (state) {
            case IPinnedHeader.PINNED_HEADER_GONE:
                mHeaderVisibility = false;
                break;
            case IPinnedHeader.PINNED_HEADER_VISIBLE:
                mAdapter.configurePinnedHeader(mHeaderView, position);
                if (mHeaderView.getTop() != 0) {
                    mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
                }
                mHeaderVisibility = true;
                break;
            case IPinnedHeader.PINNED_HEADER_PUSHED_UP:
                View firstView = getChildAt(0);
                if (firstView != null) {
                    // 下一个分组到达时把标题向上推出
                    int bottom = firstView.getBottom();
                    // When the first visible row's bottom rises above the header's height, the
                    // header moves up by the difference. With a 40 px header and the row bottom at
                    // 25, y is -15, so the header spans -15 to 25.
                    int y = bottom < mHeaderViewHeight ? bottom - mHeaderViewHeight : 0;
                    mAdapter.configurePinnedHeader(mHeaderView, position);
                    if (mHeaderView.getTop() != y) {
                        mHeaderView.layout(0, y, mHeaderViewWidth, mHeaderViewHeight + y);
                    }
                    mHeaderVisibility = true;
                }
                break;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The list measures itself first. The extra views are then measured against the list's own
        // measure specs, so a MATCH_PARENT width takes the list's width.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mHeaderView != null) {
            measureOwnChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
            mHeaderViewWidth = mHeaderView.getMeasuredWidth();
            mHeaderViewHeight = mHeaderView.getMeasuredHeight();
        }
        if (mIndexBarView != null) {
            measureOwnChild(mIndexBarView, widthMeasureSpec, heightMeasureSpec);
        }
        if (mPreviewView != null) {
            measureOwnChild(mPreviewView, widthMeasureSpec, heightMeasureSpec);
        }
    }

    private void measureOwnChild(View child, int widthMeasureSpec, int heightMeasureSpec) {
        // measureChild reads the child's layout params, so a view without any is given
        // MATCH_PARENT width and WRAP_CONTENT height first.
        if (child.getLayoutParams() == null) {
            child.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        measureChild(child, widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mHeaderView != null) {
            // The header is reset to the top after each layout and then moved by
            // configureHeaderView for the first visible row.
            mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
            configureHeaderView(getFirstVisiblePosition());
        }
        if (mIndexBarView != null) {
            int w = mIndexBarView.getMeasuredWidth();
            // The index bar is right-aligned and starts at the top, keeping its measured width and
            // height.
            mIndexBarView.layout(getMeasuredWidth() - w, 0, getMeasuredWidth(),
                    mIndexBarView.getMeasuredHeight());
        }
        if (mPreviewView != null) {
            int w = mPreviewView.getMeasuredWidth();
            int h = mPreviewView.getMeasuredHeight();
            // The preview is centred in the list.
            int left = (getMeasuredWidth() - w) / 2;
            int top = (getMeasuredHeight() - h) / 2;
            mPreviewView.layout(left, top, left + w, top + h);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The extra views are drawn after the rows, so they appear on top of them in this order:
        // header, index bar, preview.
        super.dispatchDraw(canvas);
        if (mHeaderView != null && mHeaderVisibility) {
            drawChild(canvas, mHeaderView, getDrawingTime());
        }
        if (mIndexBarView != null && mIndexBarVisibility) {
            drawChild(canvas, mIndexBarView, getDrawingTime());
        }
        if (mPreviewView != null && mPreviewVisibility) {
            drawChild(canvas, mPreviewView, getDrawingTime());
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only a visible index bar takes touches. Hit testing happens on ACTION_DOWN alone, so a
        // gesture stays with whichever side it started on.
        if (mIndexBarView != null && mIndexBarVisibility) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                // 按下位置在索引条内才由索引条处理
                mIndexing = ev.getX() >= mIndexBarView.getLeft() && ev.getX() <= mIndexBarView.getRight()
                        && ev.getY() >= mIndexBarView.getTop() && ev.getY() <= mIndexBarView.getBottom();
            }
            if (mIndexing) {
                // The bar expects coordinates relative to itself, so a copy of the event is
                // shifted by the bar's position. The copy is recycled and the original is left
                // unchanged.
                MotionEvent event = MotionEvent.obtain(ev);
                event.offsetLocation(-mIndexBarView.getLeft(), -mIndexBarView.getTop());
                mIndexBarView.onTouchEvent(event);
                event.recycle();
                // The end of the gesture also hides the preview; invalidate redraws without it.
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    mIndexing = false;
                    mPreviewVisibility = false;
                    invalidate();
                }
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 索引条选中字母：显示预览并跳到该分组
     */
    @Override
    public void filterList(float scale, int top, String word) {
        // Only a TextView preview shows the label; the scale argument is not used.
        if (mPreviewView instanceof TextView) {
            ((TextView) mPreviewView).setText(word);
        }
        // setSelection jumps to the section's first row; the preview shows only if a preview view
        // was set.
        mPreviewVisibility = mPreviewView != null;
        setSelection(top);
        invalidate();
    }
}
