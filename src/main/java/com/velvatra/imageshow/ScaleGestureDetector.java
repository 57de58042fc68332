package com.velvatra.imageshow;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Two-finger pinch detection of the picture viewers. onScale gets the focus (the middle of the
 * two fingers); getScaleFactor is the change of their distance since the last accepted onScale.
 */
public class ScaleGestureDetector {

	public static class SimpleOnScaleGestureListener {
		public boolean onScale(ScaleGestureDetector detector, float focusX, float focusY) {
			return false;
		}

		public boolean onScaleBegin(ScaleGestureDetector detector) {
			return true;
		}

		public void onScaleEnd(ScaleGestureDetector detector) {
		}
	}

	private final SimpleOnScaleGestureListener mListener;
	private boolean mInProgress;
	private float mPrevSpan, mCurSpan;

	public ScaleGestureDetector(Context context, SimpleOnScaleGestureListener listener) {
		mListener = listener;
	}

	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		// the first two fingers that stay down
		int skip = action == MotionEvent.ACTION_POINTER_UP ? ev.getActionIndex() : -1;
		int a = -1, b = -1;
		for (int i = 0; i < ev.getPointerCount() && b < 0; i++) {
			if (i == skip)
				continue;
			if (a < 0)
				a = i;
			else
				b = i;
		}
		if (b < 0 || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			if (mInProgress) {
				mInProgress = false;
				mListener.onScaleEnd(this);
			}
			return true;
		}
		float dx = ev.getX(a) - ev.getX(b), dy = ev.getY(a) - ev.getY(b);
		float span = (float) Math.sqrt(dx * dx + dy * dy);
		if (!mInProgress || action != MotionEvent.ACTION_MOVE) {
			// a new pinch, or other fingers: go on from their distance
			mPrevSpan = mCurSpan = span;
			if (!mInProgress && span > 0)
				mInProgress = mListener.onScaleBegin(this);
		} else {
			mCurSpan = span;
			if (mListener.onScale(this, (ev.getX(a) + ev.getX(b)) / 2, (ev.getY(a) + ev.getY(b)) / 2))
				mPrevSpan = mCurSpan;
		}
		return true;
	}

	public float getScaleFactor() {
		return mPrevSpan > 0 ? mCurSpan / mPrevSpan : 1f;
	}

	public boolean isInProgress() {
		return mInProgress;
	}
}
