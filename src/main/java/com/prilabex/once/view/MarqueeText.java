/*
 * Single-line TextView whose text keeps scrolling as a marquee, whether or not it holds focus.
 */
package com.prilabex.once.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 跑马灯文字：单行，一直滚动（不需要获得焦点）
 */
public class MarqueeText extends TextView {

	public MarqueeText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// -1 repeats the marquee without limit.
		setMarqueeRepeatLimit(-1);
		setHorizontallyScrolling(true);
		setSelected(true);
	}

	/**
	 * TextView runs a marquee only while focused or selected, so always reporting focus keeps it
	 * scrolling when another view has focus.
	 */
	@Override
	public boolean isFocused() {
		return true;
	}
}
