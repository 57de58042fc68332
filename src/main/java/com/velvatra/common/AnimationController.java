/*
 * Starts one-shot animations on a View: fadeIn and slideIn make the view visible before animating
 * it in, and slideOut moves it off to the left and hides it at the end. All three pass their
 * animation to start, which sets the duration and the delay.
 */
package com.velvatra.common;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;

/**
 * View show/hide animations. The durations and delays are in milliseconds.
 */
public class AnimationController {

	// 淡入：先显示视图，再做透明度 0->1 动画
	public void fadeIn(View view, long durationMillis, long delayMillis) {
		AlphaAnimation animation = new AlphaAnimation(0, 1);
		view.setVisibility(View.VISIBLE);
		start(view, animation, durationMillis, delayMillis);
	}

	// 从右侧滑入
	public void slideIn(View view, long durationMillis, long delayMillis) {
		// RELATIVE_TO_SELF 1 starts the view one full width to the right of its place: a 300 px
		// wide view starts 300 px to the right and moves to 0.
		TranslateAnimation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		view.setVisibility(View.VISIBLE);
		start(view, animation, durationMillis, delayMillis);
	}

	// 向左滑出，结束后隐藏
	public void slideOut(final View view, long durationMillis, long delayMillis) {
		TranslateAnimation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		animation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// GONE is set only when the animation ends, so the view stays visible while it
				// slides out.
				view.setVisibility(View.GONE);
			}
		});
		start(view, animation, durationMillis, delayMillis);
	}

	private void start(View view, Animation animation, long durationMillis, long delayMillis) {
		animation.setDuration(durationMillis);
		animation.setStartOffset(delayMillis);
		// startAnimation replaces any animation already set on the view, so a new call cuts off
		// one still running.
		view.startAnimation(animation);
	}
}
