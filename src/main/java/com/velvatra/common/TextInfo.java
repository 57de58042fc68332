/*
 * Settings that BookPageFactory's constructor reads (book path, charset name, text size, colour,
 * margins, line spacing), plus the two status codes sent with scan messages.
 */
package com.velvatra.common;

import android.graphics.Color;

public class TextInfo {
	public static final String SCANOVER = "1001";
	public static final String SCANING = "1002";
	public String path = "";
	public String Encoding = "GBK";
	public int textsize = 24;
	public int textcolor = Color.BLACK;// 根据你的主题色设定
	public int marginWidth = 24; // 左右与边缘的距离
	public int marginHeight = 20; // 上下与边缘的距离
	public int LineSpaceing = 10;// 行间距
}
