/*
 * Keeps a Matrix that maps the drawable into the view. fitCenter fits and centres the image and
 * resets scale to 1; it runs when the drawable or size changes and on double tap. A pinch
 * multiplies the matrix around the focus point while scale tracks total zoom relative to the
 * fitted size, and a drag translates only while zoomed. fixTranslation corrects the position after
 * each change.
 */
package com.prilabex.once.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可缩放图片：图片先居中适应控件，双指缩放（1~4倍），放大后可拖动，双击复原
 */
public class ZoomableImageView extends ImageView {

	private static final float MAX_SCALE = 4f;

	private final Matrix matrix = new Matrix();
	private float scale = 1f;// 相对适应大小的倍数
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	public ZoomableImageView(Context context) {
		super(context);
		init(context);
	}

	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float factor = detector.getScaleFactor();
				// The total zoom is clamped first and the applied factor recomputed from it. For
				// example, scale 3.5 times factor 1.5 is clamped to 4, so the matrix is scaled by
				// 4 / 3.5, about 1.143.
				float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
				factor = target / scale;
				scale = target;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				fixTranslation();
				setImageMatrix(matrix);
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// At the fitted size drags are ignored, so the image stays centred.
				if (scale > 1f) {
					matrix.postTranslate(-dx, -dy);
					fixTranslation();
					setImageMatrix(matrix);
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				fitCenter();
				return true;
			}
		});
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitCenter();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitCenter();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		// 放大时不让ViewPager翻页
		if (getParent() != null) {
			// The parent is allowed to intercept again once the image is back at scale 1.
			getParent().requestDisallowInterceptTouchEvent(scale > 1f);
		}
		return true;
	}

	/** 图片按比例缩放到控件内并居中 */
	private void fitCenter() {
		Drawable d = getDrawable();
		// The null check on matrix covers calls made during the superclass constructor, before
		// this class's field initializers run.
		if (d == null || matrix == null || getWidth() == 0 || getHeight() == 0
				|| d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		RectF dst = new RectF(0, 0, getWidth(), getHeight());
		matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
		scale = 1f;
		setImageMatrix(matrix);
	}

	/** 放大后图片不离开控件边缘，小于控件的一边居中 */
	private void fixTranslation() {
		Drawable d = getDrawable();
		if (d == null) {
			return;
		}
		// The drawable's bounds mapped through the matrix give the image's current on-screen
		// rectangle.
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		matrix.mapRect(rect);
		float dx = 0, dy = 0;
		if (rect.width() <= getWidth()) {
			// For example, in a view 400 wide, an image 300 wide at left 20 gets dx = 50 - 20 =
			// 30, which centres it.
			dx = (getWidth() - rect.width()) / 2 - rect.left;
		} else if (rect.left > 0) {
			// An image wider than the view is moved back to close any gap at the left edge, or
			// otherwise at the right edge.
			dx = -rect.left;
		} else if (rect.right < getWidth()) {
			dx = getWidth() - rect.right;
		}
		if (rect.height() <= getHeight()) {
			dy = (getHeight() - rect.height()) / 2 - rect.top;
		} else if (rect.top > 0) {
			dy = -rect.top;
		} else if (rect.bottom < getHeight()) {
			dy = getHeight() - rect.bottom;
		}
		matrix.postTranslate(dx, dy);
	}
}
