/*
 * Declares one no-argument method, hostUpdate, for GUI code to implement.
 */
package com.velvatra.http;

/** 发现主机的回调函数接口(GUI部分) */
public interface FindHostCallback 
{
	public void hostUpdate();
}
