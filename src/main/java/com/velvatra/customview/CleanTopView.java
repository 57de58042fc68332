/*
 * Shows a byte count centred as a large number with a smaller unit raised beside it. setText
 * formats the size with Android's Formatter, splits off the trailing unit letters and calls
 * postInvalidate. onDraw then measures the number and positions both strings. Text sizes derive
 * from Util.getscreenwidth minus 20 and are fixed at construction.
 */
package com.velvatra.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.View;

import com.velvatra.common.Util;

public class CleanTopView extends View
{
 
	private int  mTextSizeColor,mTextUnitColor,View_Width;//size、unit颜色
	private int mXCenter, mYCenter;//圆心坐标
	private Paint mText_Size_Paint,mText_Unit_Paint;//size、unit文本画笔
	private float mTxt_Size_Height,mTxt_Size_Width,mTxt_Unit_Width_onechar;
	private String size_txt="";
    private String unit_txt="";
	public CleanTopView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		initAttrs(context, attrs);
		initVariable();
	} 

	private void initAttrs(Context context, AttributeSet attrs) 
	{
		View_Width = Util.getscreenwidth(context)-20;
		mTextSizeColor = 0xffffffff;
		mTextUnitColor = 0xffd5f3ff;
	}

	private void initVariable() 
	{
		mText_Size_Paint = new Paint();
		mText_Size_Paint.setAntiAlias(true);
		mText_Size_Paint.setStyle(Paint.Style.FILL);
		mText_Size_Paint.setARGB(255, 255, 255, 255);
		mText_Size_Paint.setColor(mTextSizeColor);
		mText_Size_Paint.setTextSize(View_Width/4);
		
		mText_Unit_Paint = new Paint();
		mText_Unit_Paint.setAntiAlias(true);
		mText_Unit_Paint.setStyle(Paint.Style.FILL);
		mText_Unit_Paint.setARGB(255, 255, 255, 255);
		mText_Unit_Paint.setColor(mTextUnitColor);
		mText_Unit_Paint.setTextSize(View_Width/9);
		
		Paint.FontMetrics fm = mText_Size_Paint.getFontMetrics();
		mTxt_Size_Height = (int) Math.ceil(fm.descent - fm.ascent);
		// Half the width of "M" in the unit font. The number is shifted left by this amount so the
		// number and unit together sit roughly centred.
		mTxt_Unit_Width_onechar = mText_Unit_Paint.measureText("M")/2;		
	}
    
	@Override
	protected void onDraw(Canvas canvas)
	{
		mXCenter = getWidth() / 2;
		mYCenter = getHeight() / 2;
		
		mTxt_Size_Width = mText_Size_Paint.measureText(size_txt, 0, size_txt.length());
		// The unit is empty for a zero size and before setText is first called. In that case the
		// number alone is centred.
		if(unit_txt.equals(""))
		canvas.drawText(size_txt, mXCenter -mTxt_Size_Width/2,
				 mYCenter+mTxt_Size_Height/3, mText_Size_Paint);
		else
		{
		canvas.drawText(size_txt, mXCenter -mTxt_Size_Width/2-mTxt_Unit_Width_onechar,
				 mYCenter+mTxt_Size_Height/3, mText_Size_Paint);
        // The unit's left edge equals the shifted number's right edge, so the two touch. A
        // baseline a quarter height above centre raises the unit like a superscript.
        canvas.drawText(unit_txt, mXCenter+mTxt_Size_Width/2-mTxt_Unit_Width_onechar,
				 mYCenter-mTxt_Size_Height/4, mText_Unit_Paint);
		}
	}

	public void setText(Context mContext,long size)
	{
		// Zero skips Formatter and shows "0.00" with no unit.
		if(size==0)
		{
			size_txt = "0.00";
			unit_txt = "";
		}
		else
		{
		String cachesString = Formatter.formatFileSize(mContext, size);	
		// Two-letter units, including both KB and kB spellings, are cut off as two characters.
		// Whatever comes before them becomes the number text.
		if(cachesString.endsWith("GB")||cachesString.endsWith("MB")||cachesString.endsWith("KB")||cachesString.endsWith("kB"))
		{
			size_txt = cachesString.substring(0, cachesString.length()-2);
			unit_txt = cachesString.substring(cachesString.length()-2, cachesString.length());
		}
		else
		{
			// Any other ending, such as a lone "B", is treated as a one-character unit.
			size_txt = cachesString.substring(0, cachesString.length()-1);
			unit_txt = cachesString.substring(cachesString.length()-1, cachesString.length());
		}
		}
		postInvalidate();
	}	
}
