// Stand-in for the SlidingMenu library (com.slidingmenu.lib), which no registry serves.
// A small working left menu written from the app's calls: the menu (behind view) lies under the
// content (above view), and the content slides right to uncover it.
package com.slidingmenu.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	/** A drag opens the menu only when it starts near the left edge. */
	public static final int TOUCHMODE_MARGIN = 0;
	/** A drag from anywhere on the content opens the menu. */
	public static final int TOUCHMODE_FULLSCREEN = 1;
	/** The menu sits on the left; the only mode this stand-in has. */
	public static final int LEFT = 0;

	public interface OnOpenedListener {
		void onOpened();
	}

	public interface OnClosedListener {
		void onClosed();
	}

	private final FrameLayout mMenuFrame;
	private final FrameLayout mContentFrame;
	private final Paint mFadePaint = new Paint();
	private final int mTouchSlop;
	private final int mMarginWidth;

	private int mTouchMode = TOUCHMODE_MARGIN;
	private int mBehindOffset;
	private int mShadowWidth;
	private Drawable mShadowDrawable;
	private float mFadeDegree;
	private boolean mFadeEnabled;
	private boolean mMenuShowing;
	private OnOpenedListener mOpenedListener;
	private OnClosedListener mClosedListener;
	private ValueAnimator mAnimator;

	private float mDownX;
	private float mDownY;
	private float mDownTranslation;
	private boolean mDragAllowed;
	private boolean mDragging;

	public SlidingMenu(Context context) {
		super(context);
		mMenuFrame = new FrameLayout(context);
		mMenuFrame.setVisibility(View.INVISIBLE);
		mContentFrame = new FrameLayout(context);
		addView(mMenuFrame, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		addView(mContentFrame, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		mFadePaint.setColor(Color.BLACK);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mMarginWidth = (int) (48 * getResources().getDisplayMetrics().density);
	}

	/** Sets the behind view (the menu). */
	public void setMenu(View v) {
		mMenuFrame.removeAllViews();
		mMenuFrame.addView(v, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** Sets the above view (the content). */
	public void setContent(View v) {
		mContentFrame.removeAllViews();
		mContentFrame.addView(v, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setTouchModeAbove(int mode) {
		mTouchMode = mode;
	}

	/** The width of content that stays visible while the menu is open. */
	public void setBehindOffset(int offset) {
		mBehindOffset = offset;
		mMenuFrame.setPadding(0, 0, offset, 0);
		if (mMenuShowing && mAnimator == null) {
			mContentFrame.setTranslationX(getMenuWidth());
		}
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		mShadowDrawable = getResources().getDrawable(resId);
		invalidate();
	}

	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
	}

	public void setFadeEnabled(boolean enabled) {
		mFadeEnabled = enabled;
	}

	public void setMode(int mode) {
		// Only LEFT exists here.
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		mOpenedListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		mClosedListener = listener;
	}

	/** True when the left menu is open or opening. */
	public boolean isFirstMenuShowing() {
		return mMenuShowing;
	}

	public void showMenu() {
		slideTo(true, true);
	}

	public void showContent() {
		slideTo(false, true);
	}

	private int getMenuWidth() {
		int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
		return Math.max(0, width - mBehindOffset);
	}

	/**
	 * Slides the content to the open or closed place. With notify, the listener runs once the
	 * slide has ended; nothing runs when the menu already rests there.
	 */
	private void slideTo(final boolean open, final boolean notify) {
		final float target = open ? getMenuWidth() : 0;
		float from = mContentFrame.getTranslationX();
		if (mAnimator == null && open == mMenuShowing && from == target) {
			return;
		}
		mMenuShowing = open;
		mMenuFrame.setVisibility(View.VISIBLE);
		ValueAnimator old = mAnimator;
		mAnimator = ValueAnimator.ofFloat(from, target);
		if (old != null) {
			old.cancel();
		}
		int distance = (int) Math.abs(target - from);
		mAnimator.setDuration(Math.max(100, 250 * distance / Math.max(1, getMenuWidth())));
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animation) {
				mContentFrame.setTranslationX((Float) animation.getAnimatedValue());
				invalidate();
			}
		});
		mAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (animation != mAnimator) {
					return; // replaced by a later slide
				}
				mAnimator = null;
				mContentFrame.setTranslationX(target);
				invalidate();
				if (!open) {
					mMenuFrame.setVisibility(View.INVISIBLE);
				}
				if (!notify) {
					return;
				}
				if (open) {
					if (mOpenedListener != null) {
						mOpenedListener.onOpened();
					}
				} else {
					if (mClosedListener != null) {
						mClosedListener.onClosed();
					}
				}
			}
		});
		mAnimator.start();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mMenuShowing && mAnimator == null && !mDragging) {
			mContentFrame.setTranslationX(getMenuWidth());
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDownTranslation = mContentFrame.getTranslationX();
			mDragging = false;
			if (mMenuShowing) {
				// A touch on the uncovered content closes the menu; the content gets no touch.
				mDragAllowed = true;
				return mDownX >= mDownTranslation;
			}
			mDragAllowed = mTouchMode == TOUCHMODE_FULLSCREEN || mDownX <= mMarginWidth;
			return false;
		case MotionEvent.ACTION_MOVE:
			if (mDragAllowed && startsDrag(ev)) {
				mDragging = true;
				return true;
			}
			return false;
		default:
			return false;
		}
	}

	private boolean startsDrag(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		float dy = ev.getY() - mDownY;
		if (Math.abs(dx) <= mTouchSlop || Math.abs(dx) <= Math.abs(dy)) {
			return false;
		}
		// Closed menus open with a drag to the right, open ones close with a drag to the left.
		return mMenuShowing ? dx < 0 : dx > 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			return mMenuShowing || mDragAllowed;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && mDragAllowed && startsDrag(ev)) {
				mDragging = true;
			}
			if (mDragging) {
				if (mAnimator != null) {
					ValueAnimator old = mAnimator;
					mAnimator = null;
					old.cancel();
				}
				float x = mDownTranslation + ev.getX() - mDownX;
				mContentFrame.setTranslationX(Math.max(0, Math.min(getMenuWidth(), x)));
				mMenuFrame.setVisibility(View.VISIBLE);
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				mDragging = false;
				boolean wasShowing = mMenuShowing;
				boolean open = mContentFrame.getTranslationX() > getMenuWidth() / 2;
				// The listener runs only when the drag changed the state.
				mMenuShowing = !open;
				slideTo(open, open != wasShowing);
			} else if (mMenuShowing && mDownX >= mDownTranslation
					&& ev.getActionMasked() == MotionEvent.ACTION_UP) {
				showContent();
			}
			return true;
		default:
			return true;
		}
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean result = super.drawChild(canvas, child, drawingTime);
		float x = mContentFrame.getTranslationX();
		int menuWidth = getMenuWidth();
		if (child == mMenuFrame && mFadeEnabled && x < menuWidth && menuWidth > 0) {
			mFadePaint.setAlpha((int) (255 * mFadeDegree * (1 - x / menuWidth)));
			canvas.drawRect(0, 0, x, getHeight(), mFadePaint);
		} else if (child == mContentFrame && mShadowDrawable != null && x > 0) {
			mShadowDrawable.setBounds((int) x - mShadowWidth, 0, (int) x, getHeight());
			mShadowDrawable.draw(canvas);
		}
		return result;
	}
}
