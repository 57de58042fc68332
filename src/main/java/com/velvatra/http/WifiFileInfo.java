/*
 * Holds state for one Wi-Fi transfer; TCPClient.startSendFile reads only fileInfos and totalSize
 * from it.
 */
package com.velvatra.http;

import java.util.HashMap;

public class WifiFileInfo {
	public int type;
	public HashMap<Integer, FileInfo> fileInfos = new HashMap<Integer, FileInfo>();
	public String peerIp = "";
	public String srcDevice = "";
	public int mask = -1;
	public int errCode = -1;
	public long lastTime = 0;
	public long totalSize = 0;
	public float percent = 0;
	public boolean isAck = false;
	public boolean isBump = false;
	public boolean isAlreadSend = false;
}
