/*
 * Integer codes from 101 to 116 identify fragment types, and the static predicates group them into
 * sets so callers can test a set instead of comparing codes one by one. A code outside these
 * constants belongs to no set. The two path helpers turn a folder code into its starting path and
 * a current path into breadcrumb labels. Both read storage roots from ResourceManager.
 */
package com.velvatra.common;

import android.content.Context;

import com.velvatra.filemasterlocal.R;

import java.util.ArrayList;
import java.util.List;

public class FragmentType {
	public static final int TYPE_PICTURE = 101;
	public static final int TYPE_VIDEO = 102;
	public static final int TYPE_MUSIC = 103;
	public static final int TYPE_DOCUMENT = 104;
	public static final int TYPE_APP = 105;
	public static final int TYPE_SDCARD = 106;
	public static final int TYPE_SDCARD01 = 107;
	public static final int TYPE_FAVORITE = 108;
	public static final int TYPE_ROOTDIR = 109;
	public static final int TYPE_CLOUD = 110;
	public static final int TYPE_SAMBA = 111;
	public static final int TYPE_ALBUM = 112;
	public static final int TYPE_BOX = 113;
	public static final int TYPE_INBOX = 114;
	public static final int TYPE_APK = 115;
	public static final int TYPE_BACKUPAPP = 116;

	public static boolean isMediaView_Fragment(int type) {
		if (type == TYPE_PICTURE || type == TYPE_MUSIC || type == TYPE_VIDEO) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isMediaView_exceptMusic_Fragment(int type) {
		if (type == TYPE_PICTURE || type == TYPE_VIDEO) {
			return true;
		} else {
			return false;
		}

	}

	public static boolean isFolderView_Fragment(int type) {
		if (type == TYPE_SDCARD || type == TYPE_SDCARD01
				|| type == TYPE_ROOTDIR || type == TYPE_FAVORITE
				|| type == TYPE_INBOX) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * The two variants below each drop one member from isFolderView_Fragment: this one drops
	 * TYPE_FAVORITE, the next drops TYPE_INBOX.
	 */
	public static boolean isFolderView_exceptFavor_Fragment(int type) {
		if (type == TYPE_SDCARD || type == TYPE_SDCARD01
				|| type == TYPE_ROOTDIR || type == TYPE_INBOX) {
			return true;
		} else {
			return false;
		}
	}
	public static boolean isFolderView_exceptInBox_Fragment(int type) {
		if (type == TYPE_SDCARD || type == TYPE_SDCARD01
				|| type == TYPE_ROOTDIR || type == TYPE_FAVORITE) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Every constant except TYPE_CLOUD, TYPE_SAMBA, TYPE_ALBUM and TYPE_BOX returns true.
	 */
	public static boolean isCan_Recycle_Fragment(int type) {
		if (type == TYPE_SDCARD || type == TYPE_SDCARD01
				|| type == TYPE_ROOTDIR || type == TYPE_INBOX
				|| type == TYPE_PICTURE || type == TYPE_MUSIC
				|| type == TYPE_VIDEO || type == TYPE_DOCUMENT
				|| type == TYPE_APK || type == TYPE_BACKUPAPP || type == TYPE_FAVORITE
				|| type == TYPE_APP) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Media, document, APK, backup and favorite codes return true; folder codes such as
	 * TYPE_SDCARD and TYPE_ROOTDIR return false.
	 */
	public static boolean is_No_onBackPressed_Fragment(int type) {
		if (type == TYPE_PICTURE || type == TYPE_VIDEO || type == TYPE_MUSIC
				|| type == TYPE_DOCUMENT || type == TYPE_APK
				|| type == TYPE_BACKUPAPP || type == TYPE_FAVORITE) {
			return true;
		} else {
			return false;
		}
	}

	// loadtype: 1 图片, 2 音乐, 3 视频, 4 文档
	public static boolean is_loadFileSuccess(int loadtype, int type) {
		// loadtype 4 accepts both TYPE_DOCUMENT and TYPE_APK, so is_loadFileSuccess(4, TYPE_APK)
		// is true while is_loadFileSuccess(1, TYPE_VIDEO) is false.
		if ((loadtype == 1 && type == TYPE_PICTURE)
				|| (loadtype == 3 && type == TYPE_VIDEO)
				|| (loadtype == 2 && type == TYPE_MUSIC)
				|| (loadtype == 4 && (type == TYPE_DOCUMENT || type == TYPE_APK))) {
			return true;
		} else {
			return false;
		}
	}

	public static String str_forFragment(int type, boolean isFirstLoad) {
		String result = "";
		switch (type) {
		case TYPE_SDCARD:
			// Needs ExternalStoragepaths to hold at least one entry, and the TYPE_SDCARD01 case
			// below needs a second.
			result = ResourceManager.ExternalStoragepaths.get(0);
			break;
		case TYPE_SDCARD01:
			result = ResourceManager.ExternalStoragepaths.get(1);
			break;
		case TYPE_ROOTDIR:
			// Root gives "/" only on first load and an empty string afterwards; every code not
			// handled here also yields "".
			if (isFirstLoad)
				result = "/";
			else
				result = "";
			break;
		case TYPE_INBOX:
			result = ResourceManager.DOWNLOAD_PATH;
			break;
		default:
			break;
		}
		return result;
	}

	public static List<String> get_pathslist_byFragment(Context mContext,
			int type, String curPath) {
		List<String> pathslist = new ArrayList<String>();
		// Null input returns an empty list rather than throwing, and so does any type not handled
		// below.
		if (null == mContext || null == curPath)
			return pathslist;

		if (type == FragmentType.TYPE_ROOTDIR) {
			// 手机根目录
			String[] arr = curPath.split("/");
			int len = arr.length;
			pathslist.add(mContext.getString(R.string.phone_memory));
			for (int i = 1; i < len; i++) {
				pathslist.add(arr[i]);
			}
			return pathslist;
		} else if (type == FragmentType.TYPE_SDCARD) {
			// sdcard目录
			curPath = curPath.replace(
					ResourceManager.ExternalStoragepaths.get(0), mContext
							.getString(R.string.sdcard) + " ");
			// With a root of "/mnt/sd", "/mnt/sd/DCIM" becomes "<label> /DCIM" and splits to
			// "<label> " and "DCIM"; the added space stays in the first entry, and split drops
			// trailing empty pieces.
			String[] arr = curPath.split("/");
			int len = arr.length;
			for (int i = 0; i < len; i++) {
				pathslist.add(arr[i]);
			}
			return pathslist;
		} else if (type == FragmentType.TYPE_SDCARD01) {
			// sdcard目录
			curPath = curPath.replace(
					ResourceManager.ExternalStoragepaths.get(1), mContext
							.getString(R.string.sdcard01) + " ");
			String[] arr = curPath.split("/");
			int len = arr.length;
			for (int i = 0; i < len; i++) {
				pathslist.add(arr[i]);
			}
			return pathslist;
		} else if (type == FragmentType.TYPE_INBOX) {
			// 下载目录
			curPath = curPath.replace(ResourceManager.DOWNLOAD_PATH,
					mContext.getString(R.string.inbox));
			String[] arr = curPath.split("/");
			int len = arr.length;
			for (int i = 0; i < len; i++) {
				pathslist.add(arr[i]);
			}
			return pathslist;
		}
		return pathslist;
	}
}
