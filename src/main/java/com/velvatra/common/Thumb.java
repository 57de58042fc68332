/*
 * Holds a bitmap together with an ImageView; it has no behaviour of its own.
 */
package com.velvatra.common;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class Thumb {
	public Bitmap bitmap;
	public ImageView imageView;
}
