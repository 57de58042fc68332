package com.velvatra.filemaster;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.SystemClock;
import android.widget.ImageView;

/**
 * A zoomable picture page of the image viewers. The bitmap is first fitted into the view (the
 * base matrix, scale mBaseZoom); the user's zoom and pan are a second matrix whose scale getScale()
 * returns, 1 being the fitted picture.
 */
public class ImageViewTouch extends ImageView {

	/** Holds the bitmap on show. */
	public static class DisplayedBitmap {
		private Bitmap mBitmap;

		public Bitmap getBitmap() {
			return mBitmap;
		}

		public void recycle() {
			if (mBitmap != null && !mBitmap.isRecycled())
				mBitmap.recycle();
			mBitmap = null;
		}
	}

	public final DisplayedBitmap mBitmapDisplayed = new DisplayedBitmap();
	public float mBaseZoom = 1f;
	public float mMinZoom = 1f;
	public float mMaxZoom = 3f;

	private final Matrix mBaseMatrix = new Matrix();
	private final Matrix mSuppMatrix = new Matrix();
	private final Matrix mDisplayMatrix = new Matrix();
	private final float[] mValues = new float[9];

	/** Extra factor of a running zoomToNoCenterWithAni, applied around (mAniX, mAniY). */
	private float mAniScale = 1f, mAniX, mAniY, mAniFrom;
	private long mAniStart;
	private static final long ANI_DURATION = 200;
	private final Runnable mAniStep = new Runnable() {
		@Override
		public void run() {
			float t = Math.min(1f, (SystemClock.uptimeMillis() - mAniStart) / (float) ANI_DURATION);
			mAniScale = mAniFrom + (1f - mAniFrom) * t;
			applyMatrix();
			if (t < 1f)
				postDelayed(this, 16);
		}
	};

	public ImageViewTouch(Context context) {
		super(context);
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	/** Shows the bitmap fitted to the view; resetSupp also drops the user's zoom and pan. */
	public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp) {
		mBitmapDisplayed.mBitmap = bitmap;
		super.setImageBitmap(bitmap);
		if (resetSupp)
			mSuppMatrix.reset();
		setupBase();
		applyMatrix();
	}

	private void setupBase() {
		Bitmap bitmap = mBitmapDisplayed.mBitmap;
		mBaseMatrix.reset();
		if (bitmap == null || getWidth() <= 0 || getHeight() <= 0)
			return;
		float w = getWidth(), h = getHeight();
		float bw = bitmap.getWidth(), bh = bitmap.getHeight();
		// fit, enlarging a small picture at most 3 times
		mBaseZoom = Math.min(Math.min(w / bw, h / bh), 3f);
		mBaseMatrix.postScale(mBaseZoom, mBaseZoom);
		mBaseMatrix.postTranslate((w - bw * mBaseZoom) / 2f, (h - bh * mBaseZoom) / 2f);
		// at least 3 times the fitted size, and twice the picture's own pixels
		mMaxZoom = Math.max(3f, 2f / mBaseZoom);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		setupBase();
		applyMatrix();
	}

	/** The matrix mapping the bitmap to view coordinates. */
	public Matrix getImageViewMatrix() {
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		return mDisplayMatrix;
	}

	private void applyMatrix() {
		Matrix m = new Matrix(getImageViewMatrix());
		if (mAniScale != 1f)
			m.postScale(mAniScale, mAniScale, mAniX, mAniY);
		setImageMatrix(m);
	}

	public float getScale() {
		mSuppMatrix.getValues(mValues);
		return mValues[Matrix.MSCALE_X];
	}

	public void zoomTo(float scale) {
		zoomToPoint(scale, getWidth() / 2f, getHeight() / 2f);
	}

	/** Zooms around the point, then keeps the picture within the view. */
	public void zoomToPoint(float scale, float x, float y) {
		zoomToNoCenterValue(scale, x, y);
		center(true, true);
	}

	/** Zooms around (cx, cy) and lets the picture go past its edges, as a pinch does. */
	public void zoomToNoCenter(float scale, float cx, float cy) {
		zoomToNoCenterValue(scale, cx, cy);
		applyMatrix();
	}

	/** Sets the zoom around (cx, cy) without redrawing; a running animation shows it. */
	public void zoomToNoCenterValue(float scale, float cx, float cy) {
		float delta = scale / getScale();
		mSuppMatrix.postScale(delta, delta, cx, cy);
	}

	/**
	 * Animates from the zoom "from" to "to" around (cx, cy), both taken relative to the zoom set
	 * next (by zoomToNoCenterValue), on which the animation ends.
	 */
	public void zoomToNoCenterWithAni(float from, float to, float cx, float cy) {
		removeCallbacks(mAniStep);
		mAniX = cx;
		mAniY = cy;
		mAniFrom = from / to;
		mAniStart = SystemClock.uptimeMillis();
		mAniStep.run();
	}

	/** Moves the picture back to the view's middle where it is smaller, or to its edges. */
	public void center(boolean horizontal, boolean vertical) {
		Bitmap bitmap = mBitmapDisplayed.mBitmap;
		if (bitmap == null)
			return;
		RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		getImageViewMatrix().mapRect(rect);
		float dx = 0, dy = 0;
		if (horizontal)
			dx = offset(rect.left, rect.right, getWidth());
		if (vertical)
			dy = offset(rect.top, rect.bottom, getHeight());
		mSuppMatrix.postTranslate(dx, dy);
		applyMatrix();
	}

	private static float offset(float start, float end, int size) {
		if (end - start < size)
			return (size - (end - start)) / 2f - start;
		if (start > 0)
			return -start;
		if (end < size)
			return size - end;
		return 0;
	}

	public void panBy(float dx, float dy) {
		mSuppMatrix.postTranslate(dx, dy);
		applyMatrix();
	}

	/** Drops the bitmap and stops an animation, before the page is thrown away. */
	public void clear() {
		removeCallbacks(mAniStep);
		mAniScale = 1f;
		mBitmapDisplayed.mBitmap = null;
		super.setImageBitmap(null);
	}
}
