package com.velvatra.http;

import java.util.HashMap;

/** 文件传输回调接口 */
public interface FileTransCallback 
{
    /**
    *  显示文件传输进度条
    *  @param ftype				                传输类型
    *  @param progressValue				        百分比进度 0-100
    *  @return void
    */
	public void progressBarTCP(int ftype,Integer progressValue,float speed);

    /**
    *  文件传输开始
    *  @param ftype				                传输类型
    *  @return void
    */
	public void startTCP(int ftype,HashMap<Integer,FileInfo> files);
	
    /**
     *  文件传输完成
     *  @param ftype				                传输类型
     *  @return void
     */
	public void finishTCP(int ftype,int count);
	
    /**
    *  用户取消文件传输
    *  @param ftype				                传输类型
    *  @return void
    */
	public void cancelTrans(int ftype);
	
	/**
	 *  接收到新的文件传输
	 *  @param info				            文件信息
	 *  @return void
	 */
	public void receiveNewFileTrans(WifiFileInfo info);
}
