/*
 * Turns a touch stream into scroll, tap and double-tap callbacks on a SimpleOnGestureListener.
 * onTouchEvent takes the mean position of the fingers that stay down. It keeps a copy of the first
 * down, the focus at that down and at the last scroll, and whether the gesture is still within
 * touch slop. A finished tap is held as a pending copy, and a delayed Runnable on the handler
 * confirms it as a single tap unless the next down comes within the double-tap time and slop,
 * which reports a double tap instead.
 */
package com.velvatra.imageshow;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Scroll, single-tap and double-tap detection of the picture viewers. Besides the gestures it
 * reports every lift of the last finger through onUp.
 */
public class GestureDetector {

	/**
	 * Every callback defaults to false, so a subclass overrides only what it needs; the value
	 * returned becomes the result of onTouchEvent.
	 */
	public static class SimpleOnGestureListener {
		public boolean onUp(MotionEvent e) {
			return false;
		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		public boolean onSingleTapConfirmed(MotionEvent e) {
			return false;
		}

		public boolean onDoubleTap(MotionEvent e) {
			return false;
		}
	}

	private final SimpleOnGestureListener mListener;
	private final Handler mHandler = new Handler();
	/**
	 * The slops are kept squared so distances can be compared without a square root.
	 */
	private final int mTouchSlopSquare, mDoubleTapSlopSquare;
	private final int mDoubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
	private final int mLongPressTimeout = ViewConfiguration.getLongPressTimeout();

	private MotionEvent mDownEvent;
	/** The down of a tap that becomes single unless a second tap follows in time. */
	private MotionEvent mPendingTap;
	/**
	 * Event time of the up that ended the pending tap; isSecondTap measures the double-tap timeout
	 * from this up, not from the down.
	 */
	private long mPendingUpTime;
	/**
	 * mInTapRegion stays true until the focus leaves touch slop or the finger count changes;
	 * mDoubleTapping is set by the second down and blocks scrolls and a new pending tap until the
	 * next up.
	 */
	private boolean mInTapRegion, mDoubleTapping;
	private float mDownFocusX, mDownFocusY, mLastFocusX, mLastFocusY;

	/**
	 * Runs after the double-tap timeout, or directly when a new down is not a second tap; clearing
	 * mPendingTap first makes any repeated run do nothing.
	 */
	private final Runnable mTapConfirm = new Runnable() {
		@Override
		public void run() {
			MotionEvent e = mPendingTap;
			mPendingTap = null;
			if (e != null) {
				mListener.onSingleTapConfirmed(e);
				e.recycle();
			}
		}
	};

	public GestureDetector(Context context, SimpleOnGestureListener listener) {
		mListener = listener;
		ViewConfiguration conf = ViewConfiguration.get(context);
		mTouchSlopSquare = conf.getScaledTouchSlop() * conf.getScaledTouchSlop();
		mDoubleTapSlopSquare = conf.getScaledDoubleTapSlop() * conf.getScaledDoubleTapSlop();
	}

	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		// the focus is the mean of the fingers that stay down
		int skip = action == MotionEvent.ACTION_POINTER_UP ? ev.getActionIndex() : -1;
		float sumX = 0, sumY = 0;
		int n = 0;
		for (int i = 0; i < ev.getPointerCount(); i++) {
			if (i != skip) {
				sumX += ev.getX(i);
				sumY += ev.getY(i);
				n++;
			}
		}
		// The lifting finger is skipped, so with fingers at x=100 and x=300 and the second one
		// lifting, the focus is 100 rather than 200.
		float fx = sumX / n, fy = sumY / n;
		boolean handled = false;

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (mPendingTap != null) {
				mHandler.removeCallbacks(mTapConfirm);
				// A new down cancels the pending confirmation: it either completes a double tap or
				// reports the earlier tap as single before the new gesture starts.
				if (isSecondTap(ev)) {
					mDoubleTapping = true;
					handled = mListener.onDoubleTap(mPendingTap);
					mPendingTap.recycle();
					mPendingTap = null;
				} else {
					mTapConfirm.run();
				}
			}
			if (mDownEvent != null)
				mDownEvent.recycle();
			mDownEvent = MotionEvent.obtain(ev);
			mDownFocusX = mLastFocusX = fx;
			mDownFocusY = mLastFocusY = fy;
			mInTapRegion = true;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP:
			// Moving the last focus to the new mean stops the jump caused by adding or lifting a
			// finger from being reported as a scroll.
			mLastFocusX = fx;
			mLastFocusY = fy;
			mInTapRegion = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mDoubleTapping || mDownEvent == null)
				break;
			// Distances are last minus current, so a focus moving left from 200 to 150 gives
			// distanceX = 50.
			float dx = mLastFocusX - fx, dy = mLastFocusY - fy;
			if (mInTapRegion) {
				float tx = fx - mDownFocusX, ty = fy - mDownFocusY;
				// While inside slop nothing scrolls; the first scroll past slop is measured from
				// the down focus, so it includes the slop distance.
				if (tx * tx + ty * ty <= mTouchSlopSquare)
					break;
				mInTapRegion = false;
			} else if (Math.abs(dx) < 1 && Math.abs(dy) < 1) {
				// The last focus is not updated here, so sub-pixel moves add up until one axis
				// reaches a whole pixel.
				break;
			}
			handled = mListener.onScroll(mDownEvent, ev, dx, dy);
			mLastFocusX = fx;
			mLastFocusY = fy;
			break;
		case MotionEvent.ACTION_UP:
			handled = mListener.onUp(ev);
			// A tap must end inside the tap region, outside a double tap, and within the
			// long-press timeout; the down is copied because mDownEvent is recycled on the next
			// down.
			if (!mDoubleTapping && mInTapRegion && mDownEvent != null
					&& ev.getEventTime() - mDownEvent.getEventTime() < mLongPressTimeout) {
				mPendingTap = MotionEvent.obtain(mDownEvent);
				mPendingUpTime = ev.getEventTime();
				mHandler.postDelayed(mTapConfirm, mDoubleTapTimeout);
			}
			mDoubleTapping = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			mHandler.removeCallbacks(mTapConfirm);
			if (mPendingTap != null)
				mPendingTap.recycle();
			mPendingTap = null;
			mDoubleTapping = false;
			mInTapRegion = false;
			break;
		}
		return handled;
	}

	private boolean isSecondTap(MotionEvent secondDown) {
		if (secondDown.getEventTime() - mPendingUpTime > mDoubleTapTimeout)
			return false;
		float dx = mPendingTap.getX() - secondDown.getX();
		float dy = mPendingTap.getY() - secondDown.getY();
		// Compares the first tap's down position with the second down, requiring a distance
		// strictly inside the double-tap slop.
		return dx * dx + dy * dy < mDoubleTapSlopSquare;
	}
}
