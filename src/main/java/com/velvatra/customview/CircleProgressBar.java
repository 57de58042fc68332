/*
 * Draws a circular progress indicator: a light disc, a darker inner circle, a coloured arc whose
 * sweep is mProgress out of mTotalProgress, the progress number with a percent sign, and two
 * caption lines below it. Radius, stroke and text sizes come from Util.getscreenheight at
 * construction and are fixed after that. Only the centre is recomputed at draw time, from the
 * view's current size. init_Value sets the start angle, ring colour and captions, and setProgress
 * stores the value and asks for a redraw.
 */
package com.velvatra.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.velvatra.common.Util;

public class CircleProgressBar extends View
{
 
	private int mCircleColor,mRingColor;//背景&进度颜色
	/**
	 * Canvas arcs start at 3 o'clock and run clockwise, so -90 starts the arc at 12 o'clock.
	 */
	private float startAngle = -90;//起始角度
	private int mProgress, mTotalProgress =100;//进度
	private float mRadius,mRingRadius,mStrokeWidth;//半径，圆环半径，圆环宽度
	private int mXCenter, mYCenter;//圆心坐标
	private Paint mCirclePaint, mRingPaint, mRingBgPaint, mTextPaint,mText_PerPaint,
	mText_SecondPaint;//背景圆画笔、进度条画笔、进度条背景画笔、文本画笔
	private float mTxtHeight,mTxtWidth,mTxt_SecondHeight;
	private String size_txt="",device_txt="";

	public CircleProgressBar(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		initAttrs(context, attrs);
		initVariable();
	} 

	private void initAttrs(Context context, AttributeSet attrs) 
	{
		// Example: a value of 1800 gives mRadius 200, stroke about 33.3 and ring radius about
		// 216.7. The stroke is centred on that radius, so it covers the band from 200 to 233.3,
		// which is exactly the outer disc drawn in onDraw.
		mRadius = Util.getscreenheight(context)/9;
		mStrokeWidth = mRadius/6;
		mCircleColor = 0xff313945;
		mRingColor = 0xff02b0f5;
		mRingRadius = mRadius + mStrokeWidth / 2;	
	}

	private void initVariable() 
	{
		mCirclePaint = new Paint();
		mCirclePaint.setAntiAlias(true);
		mCirclePaint.setColor(mCircleColor);
		mCirclePaint.setStyle(Paint.Style.FILL);

		mRingPaint = new Paint();
		mRingPaint.setAntiAlias(true);
		mRingPaint.setColor(mRingColor);
		mRingPaint.setStyle(Paint.Style.STROKE);
		mRingPaint.setStrokeWidth(mStrokeWidth);

		mRingBgPaint = new Paint();
		mRingBgPaint.setAntiAlias(true);
		mRingBgPaint.setColor(0xffe7e4e4);
		mRingBgPaint.setStyle(Paint.Style.FILL);

		mTextPaint = new Paint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setStyle(Paint.Style.FILL);
		mTextPaint.setARGB(255, 255, 255, 255);
		mTextPaint.setTextSize(5*mRadius / 6);
		
		mText_PerPaint = new Paint();
		mText_PerPaint.setAntiAlias(true);
		mText_PerPaint.setStyle(Paint.Style.FILL);
		mText_PerPaint.setARGB(255, 255, 255, 255);
		mText_PerPaint.setColor(0xffd1d0d0);
		mText_PerPaint.setTextSize(mRadius/3);
		
		mText_SecondPaint = new Paint();
		mText_SecondPaint.setAntiAlias(true);
		mText_SecondPaint.setStyle(Paint.Style.FILL);
		mText_SecondPaint.setARGB(255, 255, 255, 255);
		mText_SecondPaint.setColor(0xffb5b5b5);
		mText_SecondPaint.setTextSize(mRadius/5);
		
		Paint.FontMetrics fm = mTextPaint.getFontMetrics();
		// Main text height, rounded up, used to lift the percent sign. The caption height below
		// sets the spacing of the caption lines.
		mTxtHeight = (int) Math.ceil(fm.descent - fm.ascent);
		
		Paint.FontMetrics secfm = mText_SecondPaint.getFontMetrics();
		mTxt_SecondHeight = (int) Math.ceil(secfm.descent - secfm.ascent);
	}
    
	/**
	 * Must run before the view is drawn for the chosen colour and captions to appear. The paint
	 * colour is set here because the paint already exists.
	 */
	public void init_Value(float mstartAngle,int RingColor,String msize_txt,String mdevice_txt)
	{
		startAngle = mstartAngle;
		mRingColor = RingColor;
		mRingPaint.setColor(mRingColor);
        size_txt = msize_txt;
        device_txt = mdevice_txt;
        
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		mXCenter = getWidth() / 2;
		mYCenter = getHeight() / 2;
		
		// The outer disc is drawn first and the inner circle over it, leaving a ring-width band
		// that the arc later paints over.
		canvas.drawCircle(mXCenter, mYCenter, mRadius+mStrokeWidth, mRingBgPaint);
		canvas.drawCircle(mXCenter, mYCenter, mRadius, mCirclePaint);
		
		RectF oval = new RectF();
		oval.left = mXCenter - mRingRadius;
		oval.top = mYCenter - mRingRadius;
		// This equals mXCenter + mRingRadius, so the oval is a square around the centre with side
		// twice the ring radius.
		oval.right = mXCenter - mRingRadius + mRingRadius * 2;
		oval.bottom = mYCenter - mRingRadius + mRingRadius * 2;
		// The float cast keeps the ratio from truncating to 0 for any progress below the total.
		// Example: progress 25 of 100 sweeps 90 degrees.
		canvas.drawArc(oval, startAngle, 360 * ((float)mProgress / mTotalProgress), false, mRingPaint);		
		
		String txt = mProgress+"";
		mTxtWidth = mTextPaint.measureText(txt, 0, txt.length());
		// The y given to drawText is the baseline, so the number sits just above centre. The
		// percent sign starts at its right edge and is raised a quarter of the text height.
		canvas.drawText(txt, mXCenter -mTxtWidth/2,
				 mYCenter, mTextPaint);
		canvas.drawText(" %", mXCenter +mTxtWidth/2,
				 mYCenter-mTxtHeight/4, mText_PerPaint);
		
		mTxtWidth = mText_SecondPaint.measureText(size_txt, 0, size_txt.length());
		// The captions are centred horizontally, with baselines 1.5 and 3 caption heights below
		// the centre.
		canvas.drawText(size_txt, mXCenter -mTxtWidth/2,
				 mYCenter+mTxt_SecondHeight*6/4, mText_SecondPaint);		
		
		mTxtWidth = mText_SecondPaint.measureText(device_txt, 0, device_txt.length());
		canvas.drawText(device_txt, mXCenter -mTxtWidth/2,
				 mYCenter+mTxt_SecondHeight*3, mText_SecondPaint);
	}

	public void setProgress(int progress)
	{
		this.mProgress = progress;
		// postInvalidate allows progress updates from a non-UI thread.
		postInvalidate();
	}	
}
