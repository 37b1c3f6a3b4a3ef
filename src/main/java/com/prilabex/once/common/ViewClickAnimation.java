/*
 * Plays a press effect that scales the view to 85% about its centre over 100 ms, then reverses
 * once, 200 ms in all; a null view is ignored.
 */
package com.prilabex.once.common;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

/**
 * 点击时的按下效果：控件缩小后复原，不影响点击事件本身
 */
public class ViewClickAnimation {

	public static void playClickAnimation(View view) {
		if (view == null) {
			return;
		}
		ScaleAnimation animation = new ScaleAnimation(1.0f, 0.85f, 1.0f, 0.85f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(100);
		animation.setRepeatCount(1);
		animation.setRepeatMode(Animation.REVERSE);
		// A view animation only changes drawing, so the view's layout and touch area stay the
		// same.
		view.startAnimation(animation);
	}
}
