/*
 * Draws one bitmap centred in the view, as wide as the view's width times the scale passed to
 * show, with its height kept in the bitmap's proportions. show stores the bitmap and ratio, then
 * asks for a redraw; until show has been called, onDraw draws nothing.
 */
package com.velvatra.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class AutoFitImageView extends View
{

	Bitmap defaultBitmap;

	private float screen_scale;

	public AutoFitImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	private float h_w_scale;
	private float Bitmap_DrawWidth;
	private float Bitmap_DrawHeight;

	@Override
	protected void onDraw(Canvas canvas)
	{
		// 显示图片
		Bitmap_DrawWidth = getWidth() * screen_scale;
		Bitmap_DrawHeight = Bitmap_DrawWidth * h_w_scale;
		float S_X = getWidth() / 2 - Bitmap_DrawWidth / 2.0f;
		float E_X = getWidth() / 2 + Bitmap_DrawWidth / 2.0f;
		float S_Y = getHeight() / 2 - Bitmap_DrawHeight / 2.0f;
		float E_Y = getHeight() / 2 + Bitmap_DrawHeight / 2.0f;

		RectF rectF = new RectF(S_X, S_Y, E_X, E_Y);
		if (defaultBitmap != null)
		{
			canvas.drawBitmap(defaultBitmap, null, rectF, null);
		}
	}

	/** 显示出原始数据 */
	public void show(Bitmap bmp, float scale)
	{
		defaultBitmap = bmp;
		screen_scale = scale;

		int defaultBitmapWidth = defaultBitmap.getWidth();
		int defaultBitmapHeight = defaultBitmap.getHeight();

		// Example: with a 400×300 bitmap the ratio is 0.75, so a 1000-wide view with scale 0.5
		// draws it 500×375. bmp must be non-null.
		h_w_scale = (float) defaultBitmapHeight / defaultBitmapWidth;

		// postInvalidate lets show be called from a thread other than the UI thread.
		postInvalidate();
	}
}
