// Stand-in for the Baidu PCS library's BaiduPCSActionInfo: the requests and answers of BaiduPCSClient.
// Every answer carries a status whose errorCode is 0 on success.
package com.baidu.pcs;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class BaiduPCSActionInfo {

	public static class PCSSimplefiedResponse {
		public int errorCode;
		public String message = "";
	}

	public static class PCSCommonFileInfo {
		public String path;
		/** Last change in seconds. */
		public long mTime;
		public long size;
		public boolean isDir;
	}

	public static class PCSFileFromToInfo {
		public String from;
		public String to;
	}

	public static class PCSThumbnailResponse {
		public PCSSimplefiedResponse status = new PCSSimplefiedResponse();
		public Bitmap bitmap;
	}

	public static class PCSListInfoResponse {
		public PCSSimplefiedResponse status = new PCSSimplefiedResponse();
		public List<PCSCommonFileInfo> list = new ArrayList<PCSCommonFileInfo>();
	}

	public static class PCSFileFromToResponse {
		public PCSSimplefiedResponse status = new PCSSimplefiedResponse();
	}

	public static class PCSFileInfoResponse {
		public PCSSimplefiedResponse status = new PCSSimplefiedResponse();
	}
}
