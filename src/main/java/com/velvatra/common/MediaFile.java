package com.velvatra.common;

import android.graphics.Bitmap;

//多媒体文件对象
public class MediaFile {
	public String path;					//对象路径
	public int id;								//对象id
	public long size;							//对象大小
	public String displayName;		//对象显示名字
	/**
	 * Stored as a String, so no numeric parsing or range check happens here.
	 */
	public String duration;				//长度
	public Bitmap thumb;					//缩略图
}
