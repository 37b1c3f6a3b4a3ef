/*
 * Plays a GIF from a raw resource by decoding it into a Movie and redrawing without pause.
 * setMovieResource decodes the GIF and resets the start time, and onMeasure asks for the GIF's own
 * size. onDraw picks the frame from the time elapsed since the first draw, fits and centres it,
 * and requests the next frame while the view is visible.
 */
package com.prilabex.once.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.InputStream;

/**
 * 播放 raw 目录下的 GIF 动画(setMovieResource)，循环播放，居中缩放到 View 的大小
 */
public class GifView extends View {

    private Movie movie;
    private int movieResId;
    private long movieStart;

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Movie 只能在软件绘制下显示
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * 从头开始播放 raw 资源中的 GIF
     */
    public void setMovieResource(int resId) {
        movieResId = resId;
        movie = null;
        InputStream is = null;
        try {
            is = getResources().openRawResource(resId);
            movie = Movie.decodeStream(is);
        } catch (Throwable e) {
            // If decoding fails, movie stays null, so onMeasure falls back to the default size and
            // onDraw draws nothing.
            movie = null;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
        }
        // Zero means "not started", so the next onDraw records the start time and playback begins
        // at the first frame.
        movieStart = 0;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie != null && movie.width() > 0 && movie.height() > 0) {
            setMeasuredDimension(resolveSize(movie.width(), widthMeasureSpec),
                    resolveSize(movie.height(), heightMeasureSpec));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (movieStart == 0) {
            movieStart = now;
        }
        // A GIF that reports no duration loops on a 1000 ms clock; for example, 2500 ms elapsed
        // gives frame time 500.
        int duration = movie.duration() > 0 ? movie.duration() : 1000;
        movie.setTime((int) ((now - movieStart) % duration));
        // Taking the smaller ratio keeps the whole frame visible. For example, a 200x100 GIF in a
        // 400x400 view gets scale 2, is drawn 400x200, and is shifted down by 100.
        float scale = Math.min((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
        canvas.save();
        canvas.translate((getWidth() - movie.width() * scale) / 2f, (getHeight() - movie.height() * scale) / 2f);
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();
        // Invalidating from onDraw drives the animation, so a view that isn't visible stops asking
        // for frames.
        if (getVisibility() == VISIBLE) {
            invalidate();
        }
    }
}
