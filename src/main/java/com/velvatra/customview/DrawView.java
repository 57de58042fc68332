package com.velvatra.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * One page of the text reader: draws the page bitmap that BookPageFactory rendered.
 * The reader recycles the bitmap when the page leaves the pager; a recycled one is not drawn.
 */
public class DrawView extends View
{
	private Bitmap mBitmap;

	public DrawView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setBitmaps(Bitmap bitmap)
	{
		mBitmap = bitmap;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (mBitmap != null && !mBitmap.isRecycled()) {
			canvas.drawBitmap(mBitmap, 0, 0, null);
		}
	}
}
