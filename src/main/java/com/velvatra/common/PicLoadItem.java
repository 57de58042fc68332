/*
 * Pairs an image view with the picture index to load and its bitmap.
 */
package com.velvatra.common;

import android.graphics.Bitmap;

import com.velvatra.filemaster.ImageViewTouch;

//图片加载项
public class PicLoadItem {	
	public ImageViewTouch imageView=null;//图片控件
	public int index=-1;//加载图片下标
	public Bitmap bitmap=null;//bitmap
}
