package com.velvatra.http;

/** 文件TCP传输中的文件信息 */
public class FileInfo 
{
	public int type;					// 主要类型(文件或文件夹)
	public String path = "";			// 相对于父目录的路径，包括文件或文件夹名
	public long length = 0;				// 文件大小
	
	public int subid = 0;				// 当前包的序号
	public float percent = 0;			// 当前文件传输的进度百分比
}
