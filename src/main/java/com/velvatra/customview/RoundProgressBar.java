package com.velvatra.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round progress: a ring filled clockwise from the top, with the percent in the middle.
 * Sized by the layout; the ring fits the smaller side.
 */
public class RoundProgressBar extends View
{
	private int mProgress, mMax = 100;//进度
	private Paint mRingBgPaint, mRingPaint, mTextPaint;//圆环背景、进度、文本画笔
	private RectF mOval = new RectF();

	public RoundProgressBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mRingBgPaint = new Paint();
		mRingBgPaint.setAntiAlias(true);
		mRingBgPaint.setColor(0xffe7e4e4);
		mRingBgPaint.setStyle(Paint.Style.STROKE);

		mRingPaint = new Paint();
		mRingPaint.setAntiAlias(true);
		mRingPaint.setColor(0xff02b0f5);
		mRingPaint.setStyle(Paint.Style.STROKE);

		mTextPaint = new Paint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setStyle(Paint.Style.FILL);
		mTextPaint.setColor(0xff02b0f5);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		float xCenter = getWidth() / 2f;
		float yCenter = getHeight() / 2f;
		float size = Math.min(getWidth(), getHeight());
		float strokeWidth = size / 12;
		float ringRadius = size / 2 - strokeWidth / 2;

		mRingBgPaint.setStrokeWidth(strokeWidth);
		mRingPaint.setStrokeWidth(strokeWidth);
		mOval.set(xCenter - ringRadius, yCenter - ringRadius, xCenter + ringRadius, yCenter + ringRadius);
		canvas.drawArc(mOval, 0, 360, false, mRingBgPaint);
		canvas.drawArc(mOval, -90, 360 * ((float) mProgress / mMax), false, mRingPaint);

		mTextPaint.setTextSize(size / 4);
		Paint.FontMetrics fm = mTextPaint.getFontMetrics();
		canvas.drawText(mProgress + "%", xCenter, yCenter - (fm.ascent + fm.descent) / 2, mTextPaint);
	}

	public void setProgress(int progress)
	{
		this.mProgress = progress;
		postInvalidate();
	}
}
